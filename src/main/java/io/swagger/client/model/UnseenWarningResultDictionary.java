/*
 * Carries Total and TotalPerCourse counts as a JSON-mapped object, with the per-course counts in a
 * String-keyed map of Integer values rather than a list. Gson uses the @SerializedName keys, the
 * fluent methods and setters assign the given values directly, and equals, hashCode and toString
 * all read both fields.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UnseenWarningResultDictionary   {
  @SerializedName("Total")
  private Integer total = null;

  /**
   * Begins as an empty HashMap so putTotalPerCourseItem works at once; after the map is replaced
   * with null, that call throws NullPointerException.
   */
  @SerializedName("TotalPerCourse")
  private Map<String, Integer> totalPerCourse = new HashMap<String, Integer>();

  public UnseenWarningResultDictionary total(Integer total) {
    this.total = total;
    return this;
  }

   /**
   * Get total
   * @return total
  **/
  @ApiModelProperty(example = "null", value = "")
  public Integer getTotal() {
    return total;
  }

  public void setTotal(Integer total) {
    this.total = total;
  }

  public UnseenWarningResultDictionary totalPerCourse(Map<String, Integer> totalPerCourse) {
    this.totalPerCourse = totalPerCourse;
    return this;
  }

  /**
   * A repeated key overwrites the earlier count: putting ("a", 2) and then ("a", 5) leaves one
   * entry holding 5.
   */
  public UnseenWarningResultDictionary putTotalPerCourseItem(String key, Integer totalPerCourseItem) {
    this.totalPerCourse.put(key, totalPerCourseItem);
    return this;
  }

   /**
   * Get totalPerCourse
   * @return totalPerCourse
  **/
  @ApiModelProperty(example = "null", value = "")
  public Map<String, Integer> getTotalPerCourse() {
    return totalPerCourse;
  }

  public void setTotalPerCourse(Map<String, Integer> totalPerCourse) {
    this.totalPerCourse = totalPerCourse;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UnseenWarningResultDictionary unseenWarningResultDictionary = (UnseenWarningResultDictionary) o;
    // Map equality ignores insertion order, so two objects built from the same pairs in a
    // different order are equal.
    return Objects.equals(this.total, unseenWarningResultDictionary.total) &&
        Objects.equals(this.totalPerCourse, unseenWarningResultDictionary.totalPerCourse);
  }

  @Override
  public int hashCode() {
    return Objects.hash(total, totalPerCourse);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UnseenWarningResultDictionary {\n");
    
    sb.append("    total: ").append(toIndentedString(total)).append("\n");
    // HashMap iteration order is unspecified, so the entries may print in a different order for
    // two equal objects.
    sb.append("    totalPerCourse: ").append(toIndentedString(totalPerCourse)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
