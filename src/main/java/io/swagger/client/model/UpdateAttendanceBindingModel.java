/*
 * Request body for an attendance update, holding an Id, an AttendanceDate as a Joda DateTime and a
 * CodeIsValid flag under the JSON keys given by @SerializedName. The swagger metadata marks only
 * Id as required, but nothing in this class rejects a null id. Values go in through chaining
 * methods that return this or through setters, and equals, hashCode and toString each read all
 * three fields.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.joda.time.DateTime;

public class UpdateAttendanceBindingModel   {
  /**
   * Boxed so that null can mean unset; unboxing a null getId() result into a long throws
   * NullPointerException.
   */
  @SerializedName("Id")
  private Long id = null;

  @SerializedName("AttendanceDate")
  private DateTime attendanceDate = null;

  /**
   * Can hold TRUE, FALSE or null, so a test such as if (getCodeIsValid()) throws
   * NullPointerException when nothing was set.
   */
  @SerializedName("CodeIsValid")
  private Boolean codeIsValid = null;

  public UpdateAttendanceBindingModel id(Long id) {
    this.id = id;
    return this;
  }

   /**
   * Get id
   * @return id
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public UpdateAttendanceBindingModel attendanceDate(DateTime attendanceDate) {
    this.attendanceDate = attendanceDate;
    return this;
  }

   /**
   * Get attendanceDate
   * @return attendanceDate
  **/
  @ApiModelProperty(example = "null", value = "")
  public DateTime getAttendanceDate() {
    return attendanceDate;
  }

  public void setAttendanceDate(DateTime attendanceDate) {
    this.attendanceDate = attendanceDate;
  }

  public UpdateAttendanceBindingModel codeIsValid(Boolean codeIsValid) {
    this.codeIsValid = codeIsValid;
    return this;
  }

   /**
   * Get codeIsValid
   * @return codeIsValid
  **/
  @ApiModelProperty(example = "null", value = "")
  public Boolean getCodeIsValid() {
    return codeIsValid;
  }

  public void setCodeIsValid(Boolean codeIsValid) {
    this.codeIsValid = codeIsValid;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UpdateAttendanceBindingModel updateAttendanceBindingModel = (UpdateAttendanceBindingModel) o;
    // Joda DateTime equality compares both the instant and the chronology, so the same moment held
    // in two time zones makes the objects unequal.
    return Objects.equals(this.id, updateAttendanceBindingModel.id) &&
        Objects.equals(this.attendanceDate, updateAttendanceBindingModel.attendanceDate) &&
        Objects.equals(this.codeIsValid, updateAttendanceBindingModel.codeIsValid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, attendanceDate, codeIsValid);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UpdateAttendanceBindingModel {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    attendanceDate: ").append(toIndentedString(attendanceDate)).append("\n");
    sb.append("    codeIsValid: ").append(toIndentedString(codeIsValid)).append("\n");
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
    // Indents every line after the first by four spaces so nested values line up under their
    // label; "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
