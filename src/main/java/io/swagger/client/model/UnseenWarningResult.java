/*
 * Holds a JSON-mapped result with an overall Total count and a TotalPerCourse list of
 * KeyValuePairInt64Int32 entries, read and written by Gson under the @SerializedName keys. The
 * chaining methods return this, and both they and the setters store the given value directly.
 * equals, hashCode and toString all read the same two fields, so a field added later must be added
 * to all three to keep them in step.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UnseenWarningResult   {
  @SerializedName("Total")
  private Integer total = null;

  /**
   * Starts as an empty list so addTotalPerCourseItem works on a new object; after
   * totalPerCourse(null) or setTotalPerCourse(null), that call throws NullPointerException.
   */
  @SerializedName("TotalPerCourse")
  private List<KeyValuePairInt64Int32> totalPerCourse = new ArrayList<KeyValuePairInt64Int32>();

  public UnseenWarningResult total(Integer total) {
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

  /**
   * Keeps the caller's list itself, with no copy, so later changes by either side are shared, and
   * an unmodifiable list makes addTotalPerCourseItem fail.
   */
  public UnseenWarningResult totalPerCourse(List<KeyValuePairInt64Int32> totalPerCourse) {
    this.totalPerCourse = totalPerCourse;
    return this;
  }

  public UnseenWarningResult addTotalPerCourseItem(KeyValuePairInt64Int32 totalPerCourseItem) {
    this.totalPerCourse.add(totalPerCourseItem);
    return this;
  }

   /**
   * Get totalPerCourse
   * @return totalPerCourse
  **/
  @ApiModelProperty(example = "null", value = "")
  public List<KeyValuePairInt64Int32> getTotalPerCourse() {
    return totalPerCourse;
  }

  public void setTotalPerCourse(List<KeyValuePairInt64Int32> totalPerCourse) {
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
    UnseenWarningResult unseenWarningResult = (UnseenWarningResult) o;
    // A null list and an empty list count as different here, and list equality depends on element
    // order.
    return Objects.equals(this.total, unseenWarningResult.total) &&
        Objects.equals(this.totalPerCourse, unseenWarningResult.totalPerCourse);
  }

  @Override
  public int hashCode() {
    return Objects.hash(total, totalPerCourse);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UnseenWarningResult {\n");
    
    sb.append("    total: ").append(toIndentedString(total)).append("\n");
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
