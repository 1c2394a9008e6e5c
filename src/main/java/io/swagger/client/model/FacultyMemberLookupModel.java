/*
 * Holds a name, an integer id and a flag together with a list of FacultyMemberCategoryViewModel
 * tree roots, which Gson converts to and from JSON under each @SerializedName key. Each property
 * has a fluent method that returns this, plus a getter and setter, and the categories list also
 * has an add method. equals, hashCode and toString read all four fields, so they recurse into
 * every category subtree.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FacultyMemberLookupModel {
  @SerializedName("CountryName")
  private String countryName = null;

  @SerializedName("CountryId")
  private Integer countryId = null;

  /**
   * Set on its own; neither setCategories nor addCategoriesItem updates it, so it can disagree
   * with whether the list is empty.
   */
  @SerializedName("HasCategories")
  private Boolean hasCategories = null;

  /**
   * Starts as an empty list so addCategoriesItem works at once; each entry may itself hold nested
   * subcategories.
   */
  @SerializedName("Categories")
  private List<FacultyMemberCategoryViewModel> categories = new ArrayList<FacultyMemberCategoryViewModel>();

  public FacultyMemberLookupModel countryName(String countryName) {
    this.countryName = countryName;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getCountryName() {
    return countryName;
  }
  public void setCountryName(String countryName) {
    this.countryName = countryName;
  }

  public FacultyMemberLookupModel countryId(Integer countryId) {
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

  public FacultyMemberLookupModel hasCategories(Boolean hasCategories) {
    this.hasCategories = hasCategories;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Boolean getHasCategories() {
    return hasCategories;
  }
  public void setHasCategories(Boolean hasCategories) {
    this.hasCategories = hasCategories;
  }

  /**
   * Keeps the caller's list itself, not a copy; passing null makes later addCategoriesItem calls
   * throw NullPointerException.
   */
  public FacultyMemberLookupModel categories(List<FacultyMemberCategoryViewModel> categories) {
    this.categories = categories;
    return this;
  }

  
  /**
   * Returns the live list, so edits made through it change this object's equals and hashCode.
   */
  @ApiModelProperty(example = "null", value = "")
  public List<FacultyMemberCategoryViewModel> getCategories() {
    return categories;
  }
  public void setCategories(List<FacultyMemberCategoryViewModel> categories) {
    this.categories = categories;
  }
  public FacultyMemberLookupModel addCategoriesItem(FacultyMemberCategoryViewModel categoriesItem) {
    this.categories.add(categoriesItem);
    return this;
  }

  /**
   * Equal only when all four fields match; comparing the categories lists calls
   * FacultyMemberCategoryViewModel.equals on each pair, so whole trees are compared.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FacultyMemberLookupModel facultyMemberLookupModel = (FacultyMemberLookupModel) o;
    return Objects.equals(countryName, facultyMemberLookupModel.countryName) &&
        Objects.equals(countryId, facultyMemberLookupModel.countryId) &&
        Objects.equals(hasCategories, facultyMemberLookupModel.hasCategories) &&
        Objects.equals(categories, facultyMemberLookupModel.categories);
  }

  @Override
  public int hashCode() {
    return Objects.hash(countryName, countryId, hasCategories, categories);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class FacultyMemberLookupModel {\n");
    
    sb.append("    countryName: ").append(toIndentedString(countryName)).append("\n");
    sb.append("    countryId: ").append(toIndentedString(countryId)).append("\n");
    sb.append("    hasCategories: ").append(toIndentedString(hasCategories)).append("\n");
    // Each category's multi-line output gains four more spaces of indent per nesting level through
    // toIndentedString.
    sb.append("    categories: ").append(toIndentedString(categories)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
