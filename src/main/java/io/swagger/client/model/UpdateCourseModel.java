/*
 * Request body for updating a course: a CourseId plus schedule text, registration and excuse
 * switches, attendance and absence marks, a course type and a list of WarningMark entries, each
 * mapped to a JSON key through @SerializedName. Every field has a fluent method returning this, so
 * calls chain as new UpdateCourseModel().courseId(5L).title("Math"), plus a getter and a plain
 * setter. All fields except the list start null and stay null unless set. equals, hashCode and
 * toString walk the same fifteen fields in the same order, so a new field must be added to all
 * three.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UpdateCourseModel   {
  /**
   * The only field marked required in the swagger metadata; nothing in this class checks that it
   * is set.
   */
  @SerializedName("CourseId")
  private Long courseId = null;

  @SerializedName("Title")
  private String title = null;

  @SerializedName("Timing")
  private String timing = null;

  /**
   * Boxed Double so that null means not given; unboxing a null value into a double throws
   * NullPointerException.
   */
  @SerializedName("LectureTime")
  private Double lectureTime = null;

  @SerializedName("Notes")
  private String notes = null;

  /**
   * Plain text; this class neither parses nor validates its contents.
   */
  @SerializedName("Days")
  private String days = null;

  @SerializedName("IsRegistrationOpen")
  private Boolean isRegistrationOpen = null;

  /**
   * course Type
   */
  public enum CourseTypeEnum {
    @SerializedName("Year")
    YEAR("Year"),
    @SerializedName("FirstSemester")
    FIRSTSEMESTER("FirstSemester"),
    @SerializedName("SecondSemester")
    SECONDSEMESTER("SecondSemester"),
    @SerializedName("Summer")
    SUMMER("Summer"),
    @SerializedName("Other")
    OTHER("Other");

    /**
     * Assigned only by the constructor from a string literal, so toString returns that text and
     * the String.valueOf guard against null is never needed for these constants.
     */
    private String value;

    CourseTypeEnum(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

  }  @SerializedName("CourseType")
  private CourseTypeEnum courseType = null;
  /**
   * Gson matches this key exactly as written, so it cannot be changed without changing the JSON;
   * the list starts empty so addWarningMakrsItem needs no setup.
   */
  @SerializedName("WarningMakrs")
  private List<WarningMark> warningMakrs = new ArrayList<WarningMark>();

  /**
   * Boxed Integer, so null (unset) stays distinct from an explicit 0.
   */
  @SerializedName("MaxNumberOfExcuses")
  private Integer maxNumberOfExcuses = null;

  @SerializedName("IsExcuseEnabled")
  private Boolean isExcuseEnabled = null;

  @SerializedName("AutoAcceptExcuses")
  private Boolean autoAcceptExcuses = null;

  /**
   * Compared in equals through Double.equals, under which NaN equals NaN and 0.0 differs from
   * -0.0; the same holds for absentMark.
   */
  @SerializedName("AttendanceMark")
  private Double attendanceMark = null;

  @SerializedName("AbsentMark")
  private Double absentMark = null;

  @SerializedName("EnablePrivateMessages")
  private Boolean enablePrivateMessages = null;

  public UpdateCourseModel courseId(Long courseId) {
    this.courseId = courseId;
    return this;
  }

   /**
   * Get courseId
   * @return courseId
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public Long getCourseId() {
    return courseId;
  }

  public void setCourseId(Long courseId) {
    this.courseId = courseId;
  }

  public UpdateCourseModel title(String title) {
    this.title = title;
    return this;
  }

   /**
   * Get title
   * @return title
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public UpdateCourseModel timing(String timing) {
    this.timing = timing;
    return this;
  }

   /**
   * Get timing
   * @return timing
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getTiming() {
    return timing;
  }

  public void setTiming(String timing) {
    this.timing = timing;
  }

  public UpdateCourseModel lectureTime(Double lectureTime) {
    this.lectureTime = lectureTime;
    return this;
  }

   /**
   * Get lectureTime
   * @return lectureTime
  **/
  @ApiModelProperty(example = "null", value = "")
  public Double getLectureTime() {
    return lectureTime;
  }

  public void setLectureTime(Double lectureTime) {
    this.lectureTime = lectureTime;
  }

  public UpdateCourseModel notes(String notes) {
    this.notes = notes;
    return this;
  }

   /**
   * Get notes
   * @return notes
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public UpdateCourseModel days(String days) {
    this.days = days;
    return this;
  }

   /**
   * Get days
   * @return days
  **/
  @ApiModelProperty(example = "null", value = "")
  public String getDays() {
    return days;
  }

  public void setDays(String days) {
    this.days = days;
  }

  public UpdateCourseModel isRegistrationOpen(Boolean isRegistrationOpen) {
    this.isRegistrationOpen = isRegistrationOpen;
    return this;
  }

   /**
   * Get isRegistrationOpen
   * @return isRegistrationOpen
  **/
  @ApiModelProperty(example = "null", value = "")
  public Boolean getIsRegistrationOpen() {
    return isRegistrationOpen;
  }

  public void setIsRegistrationOpen(Boolean isRegistrationOpen) {
    this.isRegistrationOpen = isRegistrationOpen;
  }

  /**
   * Accepts only one of the five CourseTypeEnum constants or null, which limits the course type
   * this object can carry.
   */
  public UpdateCourseModel courseType(CourseTypeEnum courseType) {
    this.courseType = courseType;
    return this;
  }

   /**
   * course Type
   * @return courseType
  **/
  @ApiModelProperty(example = "null", value = "")
  public CourseTypeEnum getCourseType() {
    return courseType;
  }

  public void setCourseType(CourseTypeEnum courseType) {
    this.courseType = courseType;
  }

  /**
   * Stores the caller's list reference, so later addWarningMakrsItem calls change that same list;
   * after null or an unmodifiable list is passed, those calls throw.
   */
  public UpdateCourseModel warningMakrs(List<WarningMark> warningMakrs) {
    this.warningMakrs = warningMakrs;
    return this;
  }

  /**
   * Appends without checking for null or duplicate items, and the list keeps the order in which
   * items were added.
   */
  public UpdateCourseModel addWarningMakrsItem(WarningMark warningMakrsItem) {
    this.warningMakrs.add(warningMakrsItem);
    return this;
  }

   /**
   * Get warningMakrs
   * @return warningMakrs
  **/
  @ApiModelProperty(example = "null", value = "")
  public List<WarningMark> getWarningMakrs() {
    return warningMakrs;
  }

  public void setWarningMakrs(List<WarningMark> warningMakrs) {
    this.warningMakrs = warningMakrs;
  }

  public UpdateCourseModel maxNumberOfExcuses(Integer maxNumberOfExcuses) {
    this.maxNumberOfExcuses = maxNumberOfExcuses;
    return this;
  }

   /**
   * Get maxNumberOfExcuses
   * @return maxNumberOfExcuses
  **/
  @ApiModelProperty(example = "null", value = "")
  public Integer getMaxNumberOfExcuses() {
    return maxNumberOfExcuses;
  }

  public void setMaxNumberOfExcuses(Integer maxNumberOfExcuses) {
    this.maxNumberOfExcuses = maxNumberOfExcuses;
  }

  public UpdateCourseModel isExcuseEnabled(Boolean isExcuseEnabled) {
    this.isExcuseEnabled = isExcuseEnabled;
    return this;
  }

   /**
   * Get isExcuseEnabled
   * @return isExcuseEnabled
  **/
  @ApiModelProperty(example = "null", value = "")
  public Boolean getIsExcuseEnabled() {
    return isExcuseEnabled;
  }

  public void setIsExcuseEnabled(Boolean isExcuseEnabled) {
    this.isExcuseEnabled = isExcuseEnabled;
  }

  public UpdateCourseModel autoAcceptExcuses(Boolean autoAcceptExcuses) {
    this.autoAcceptExcuses = autoAcceptExcuses;
    return this;
  }

   /**
   * Get autoAcceptExcuses
   * @return autoAcceptExcuses
  **/
  @ApiModelProperty(example = "null", value = "")
  public Boolean getAutoAcceptExcuses() {
    return autoAcceptExcuses;
  }

  public void setAutoAcceptExcuses(Boolean autoAcceptExcuses) {
    this.autoAcceptExcuses = autoAcceptExcuses;
  }

  public UpdateCourseModel attendanceMark(Double attendanceMark) {
    this.attendanceMark = attendanceMark;
    return this;
  }

   /**
   * Get attendanceMark
   * @return attendanceMark
  **/
  @ApiModelProperty(example = "null", value = "")
  public Double getAttendanceMark() {
    return attendanceMark;
  }

  public void setAttendanceMark(Double attendanceMark) {
    this.attendanceMark = attendanceMark;
  }

  public UpdateCourseModel absentMark(Double absentMark) {
    this.absentMark = absentMark;
    return this;
  }

   /**
   * Get absentMark
   * @return absentMark
  **/
  @ApiModelProperty(example = "null", value = "")
  public Double getAbsentMark() {
    return absentMark;
  }

  public void setAbsentMark(Double absentMark) {
    this.absentMark = absentMark;
  }

  public UpdateCourseModel enablePrivateMessages(Boolean enablePrivateMessages) {
    this.enablePrivateMessages = enablePrivateMessages;
    return this;
  }

   /**
   * Get enablePrivateMessages
   * @return enablePrivateMessages
  **/
  @ApiModelProperty(example = "null", value = "")
  public Boolean getEnablePrivateMessages() {
    return enablePrivateMessages;
  }

  public void setEnablePrivateMessages(Boolean enablePrivateMessages) {
    this.enablePrivateMessages = enablePrivateMessages;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UpdateCourseModel updateCourseModel = (UpdateCourseModel) o;
    // The getClass check means an instance of a subclass never equals an instance of this class,
    // even when every field matches.
    return Objects.equals(this.courseId, updateCourseModel.courseId) &&
        Objects.equals(this.title, updateCourseModel.title) &&
        Objects.equals(this.timing, updateCourseModel.timing) &&
        Objects.equals(this.lectureTime, updateCourseModel.lectureTime) &&
        Objects.equals(this.notes, updateCourseModel.notes) &&
        Objects.equals(this.days, updateCourseModel.days) &&
        Objects.equals(this.isRegistrationOpen, updateCourseModel.isRegistrationOpen) &&
        Objects.equals(this.courseType, updateCourseModel.courseType) &&
        Objects.equals(this.warningMakrs, updateCourseModel.warningMakrs) &&
        Objects.equals(this.maxNumberOfExcuses, updateCourseModel.maxNumberOfExcuses) &&
        Objects.equals(this.isExcuseEnabled, updateCourseModel.isExcuseEnabled) &&
        Objects.equals(this.autoAcceptExcuses, updateCourseModel.autoAcceptExcuses) &&
        Objects.equals(this.attendanceMark, updateCourseModel.attendanceMark) &&
        Objects.equals(this.absentMark, updateCourseModel.absentMark) &&
        Objects.equals(this.enablePrivateMessages, updateCourseModel.enablePrivateMessages);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, so equal objects hash alike; changing a field after the
    // object is used as a HashMap key or a HashSet element leaves it under its old hash.
    return Objects.hash(courseId, title, timing, lectureTime, notes, days, isRegistrationOpen, courseType, warningMakrs, maxNumberOfExcuses, isExcuseEnabled, autoAcceptExcuses, attendanceMark, absentMark, enablePrivateMessages);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UpdateCourseModel {\n");
    
    sb.append("    courseId: ").append(toIndentedString(courseId)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    timing: ").append(toIndentedString(timing)).append("\n");
    sb.append("    lectureTime: ").append(toIndentedString(lectureTime)).append("\n");
    sb.append("    notes: ").append(toIndentedString(notes)).append("\n");
    sb.append("    days: ").append(toIndentedString(days)).append("\n");
    sb.append("    isRegistrationOpen: ").append(toIndentedString(isRegistrationOpen)).append("\n");
    sb.append("    courseType: ").append(toIndentedString(courseType)).append("\n");
    // The list's own toString prints each WarningMark, and toIndentedString shifts any multi-line
    // item text four more spaces.
    sb.append("    warningMakrs: ").append(toIndentedString(warningMakrs)).append("\n");
    sb.append("    maxNumberOfExcuses: ").append(toIndentedString(maxNumberOfExcuses)).append("\n");
    sb.append("    isExcuseEnabled: ").append(toIndentedString(isExcuseEnabled)).append("\n");
    sb.append("    autoAcceptExcuses: ").append(toIndentedString(autoAcceptExcuses)).append("\n");
    sb.append("    attendanceMark: ").append(toIndentedString(attendanceMark)).append("\n");
    sb.append("    absentMark: ").append(toIndentedString(absentMark)).append("\n");
    sb.append("    enablePrivateMessages: ").append(toIndentedString(enablePrivateMessages)).append("\n");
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
    // A null field prints as "null" rather than throwing, and multi-line text such as "x\ny"
    // becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }

}
