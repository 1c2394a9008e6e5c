/*
 * Holds one node of a category tree that Gson converts to and from JSON, using the keys in each
 * @SerializedName. A node has an id, a country id, a name, a list of child nodes of its own type,
 * a list of department models and a flag about children that is set on its own. Each property has
 * a fluent method that assigns the field and returns this, plus a getter and setter on the same
 * field, and both lists also have add methods. equals, hashCode and toString read every field, so
 * each of them recurses through the whole subtree.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FacultyMemberCategoryViewModel {
  @SerializedName("CategoryId")
  private Long categoryId = null;

  @SerializedName("CountryId")
  private Integer countryId = null;

  @SerializedName("CategoryName")
  private String categoryName = null;

  /**
   * Starts as an empty list rather than null, so addSubCategoriesItem works on a newly constructed
   * node.
   */
  @SerializedName("SubCategories")
  private List<FacultyMemberCategoryViewModel> subCategories = new ArrayList<FacultyMemberCategoryViewModel>();

  @SerializedName("Departments")
  private List<FacultyMemberDepartmentViewModel> departments = new ArrayList<FacultyMemberDepartmentViewModel>();

  /**
   * Nothing here derives this flag from subCategories or updates it when children are added, so
   * the flag and the list can disagree.
   */
  @SerializedName("HasSubCategories")
  private Boolean hasSubCategories = null;

  /**
   * Fluent form of setCategoryId, so calls chain, e.g. new
   * FacultyMemberCategoryViewModel().categoryId(5L).categoryName("Science").
   */
  public FacultyMemberCategoryViewModel categoryId(Long categoryId) {
    this.categoryId = categoryId;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Long getCategoryId() {
    return categoryId;
  }
  public void setCategoryId(Long categoryId) {
    this.categoryId = categoryId;
  }

  public FacultyMemberCategoryViewModel countryId(Integer countryId) {
    this.countryId = countryId;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Integer getCountryId() {
    return countryId;
  }
  public void setCountryId(Integer countryId) {
    this.countryId = countryId;
  }

  public FacultyMemberCategoryViewModel categoryName(String categoryName) {
    this.categoryName = categoryName;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getCategoryName() {
    return categoryName;
  }
  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  /**
   * Keeps the caller's list itself, not a copy; passing null makes later addSubCategoriesItem
   * calls throw NullPointerException.
   */
  public FacultyMemberCategoryViewModel subCategories(List<FacultyMemberCategoryViewModel> subCategories) {
    this.subCategories = subCategories;
    return this;
  }

  
  /**
   * Returns the live list, so changes made through it alter this node's equals and hashCode
   * results.
   */
  @ApiModelProperty(example = "null", value = "")
  public List<FacultyMemberCategoryViewModel> getSubCategories() {
    return subCategories;
  }
  public void setSubCategories(List<FacultyMemberCategoryViewModel> subCategories) {
    this.subCategories = subCategories;
  }
  public FacultyMemberCategoryViewModel addSubCategoriesItem(FacultyMemberCategoryViewModel subCategoriesItem) {
    this.subCategories.add(subCategoriesItem);
    return this;
  }

  public FacultyMemberCategoryViewModel departments(List<FacultyMemberDepartmentViewModel> departments) {
    this.departments = departments;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public List<FacultyMemberDepartmentViewModel> getDepartments() {
    return departments;
  }
  public void setDepartments(List<FacultyMemberDepartmentViewModel> departments) {
    this.departments = departments;
  }
  public FacultyMemberCategoryViewModel addDepartmentsItem(FacultyMemberDepartmentViewModel departmentsItem) {
    this.departments.add(departmentsItem);
    return this;
  }

  public FacultyMemberCategoryViewModel hasSubCategories(Boolean hasSubCategories) {
    this.hasSubCategories = hasSubCategories;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Boolean getHasSubCategories() {
    return hasSubCategories;
  }
  public void setHasSubCategories(Boolean hasSubCategories) {
    this.hasSubCategories = hasSubCategories;
  }

  /**
   * Objects.equals on the lists compares their elements in order, which calls this method again on
   * each child, so equality covers the whole subtree.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FacultyMemberCategoryViewModel facultyMemberCategoryViewModel = (FacultyMemberCategoryViewModel) o;
    return Objects.equals(categoryId, facultyMemberCategoryViewModel.categoryId) &&
        Objects.equals(countryId, facultyMemberCategoryViewModel.countryId) &&
        Objects.equals(categoryName, facultyMemberCategoryViewModel.categoryName) &&
        Objects.equals(subCategories, facultyMemberCategoryViewModel.subCategories) &&
        Objects.equals(departments, facultyMemberCategoryViewModel.departments) &&
        Objects.equals(hasSubCategories, facultyMemberCategoryViewModel.hasSubCategories);
  }

  /**
   * Uses the same six fields as equals; mutating a node or any of its descendants after storing it
   * in a HashSet or as a HashMap key changes its hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(categoryId, countryId, categoryName, subCategories, departments, hasSubCategories);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class FacultyMemberCategoryViewModel {\n");
    
    sb.append("    categoryId: ").append(toIndentedString(categoryId)).append("\n");
    sb.append("    countryId: ").append(toIndentedString(countryId)).append("\n");
    sb.append("    categoryName: ").append(toIndentedString(categoryName)).append("\n");
    sb.append("    subCategories: ").append(toIndentedString(subCategories)).append("\n");
    sb.append("    departments: ").append(toIndentedString(departments)).append("\n");
    sb.append("    hasSubCategories: ").append(toIndentedString(hasSubCategories)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of failing inside toString.
    if (o == null) {
      return "null";
    }
    // Example: a child list printing as "[class FacultyMemberCategoryViewModel {\n    categoryId:
    // 7\n}]" becomes "[class FacultyMemberCategoryViewModel {\n        categoryId: 7\n    }]", so
    // each nesting level adds four spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
