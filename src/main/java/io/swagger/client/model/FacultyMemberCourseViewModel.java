/*
 * Holds a course record that Gson converts to and from JSON under the keys in each
 * @SerializedName, with Joda DateTime timestamps and a nested enum for the course type. Every
 * property has a fluent method that assigns the field and returns this so calls chain, plus a
 * getter and setter on the same field, and the WarningMark list also has an add method. No method
 * checks values or ties one field to another, so any combination, including nulls, can be stored.
 * equals, hashCode and toString all read the same twenty-one fields in the same order.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

public class FacultyMemberCourseViewModel {
  /**
   * Wrapper types such as Long let each field stay null until it is set, so a missing value is
   * distinguishable from zero or false.
   */
  @SerializedName("Id")
  private Long id = null;

  @SerializedName("Title")
  private String title = null;

  @SerializedName("Outline")
  private String outline = null;

  @SerializedName("OutlineId")
  private String outlineId = null;

  @SerializedName("Timing")
  private String timing = null;

  /**
   * A Double, so fractional values are kept; unboxing a null value into a primitive double would
   * throw NullPointerException.
   */
  @SerializedName("LectureTime")
  private Double lectureTime = null;

  /**
   * Compared in equals through Joda's DateTime.equals, which checks the chronology and time zone
   * as well as the instant, so the same moment in two zones is not equal.
   */
  @SerializedName("CreatedAt")
  private DateTime createdAt = null;

  @SerializedName("UpdatedAt")
  private DateTime updatedAt = null;

  @SerializedName("Notes")
  private String notes = null;

  @SerializedName("Days")
  private String days = null;

  @SerializedName("EnrollingCode")
  private String enrollingCode = null;

  /**
   * Boolean rather than boolean, so it has three states: true, false, and null when it was never
   * set.
   */
  @SerializedName("IsRegistrationOpen")
  private Boolean isRegistrationOpen = null;

  /**
   * Gets or Sets courseType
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


    private String value;

    CourseTypeEnum(String value) {
      this.value = value;
    }

    /**
     * String.valueOf returns value unchanged here, because every constant passes a non-null
     * literal.
     */
    @Override
    public String toString() {
      return String.valueOf(value);
    }
  }

  @SerializedName("CourseType")
  private CourseTypeEnum courseType = null;

  @SerializedName("FacultyMemberId")
  private Long facultyMemberId = null;

  /**
   * Gson reads and writes this list under the key in the annotation; it starts as an empty
   * ArrayList so addWarningMakrsItem works on a fresh instance.
   */
  @SerializedName("WarningMakrs")
  private List<WarningMark> warningMakrs = new ArrayList<WarningMark>();

  /**
   * Integer with no bounds check here; null, zero and negative values are all stored as given.
   */
  @SerializedName("MaxNumberOfExcuses")
  private Integer maxNumberOfExcuses = null;

  @SerializedName("IsExcuseEnabled")
  private Boolean isExcuseEnabled = null;

  @SerializedName("AutoAcceptExcuses")
  private Boolean autoAcceptExcuses = null;

  /**
   * A nullable Double stored without any range check, like absentMark; nothing in this class
   * computes with it.
   */
  @SerializedName("AttendanceMark")
  private Double attendanceMark = null;

  @SerializedName("AbsentMark")
  private Double absentMark = null;

  @SerializedName("EnablePrivateMessages")
  private Boolean enablePrivateMessages = null;

  /**
   * Fluent form of setId, e.g. new
   * FacultyMemberCourseViewModel().id(3L).title("Algebra").courseType(CourseTypeEnum.YEAR) sets
   * three fields in one expression.
   */
  public FacultyMemberCourseViewModel id(Long id) {
    this.id = id;
    return this;
  }

  
  /**
   * The annotation only feeds Swagger documentation of the model; Gson ignores it.
   */
  @ApiModelProperty(example = "null", value = "")
  public Long getId() {
    return id;
  }
  public void setId(Long id) {
    this.id = id;
  }

  public FacultyMemberCourseViewModel title(String title) {
    this.title = title;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getTitle() {
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }

  public FacultyMemberCourseViewModel outline(String outline) {
    this.outline = outline;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getOutline() {
    return outline;
  }
  public void setOutline(String outline) {
    this.outline = outline;
  }

  public FacultyMemberCourseViewModel outlineId(String outlineId) {
    this.outlineId = outlineId;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getOutlineId() {
    return outlineId;
  }
  public void setOutlineId(String outlineId) {
    this.outlineId = outlineId;
  }

  public FacultyMemberCourseViewModel timing(String timing) {
    this.timing = timing;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getTiming() {
    return timing;
  }
  public void setTiming(String timing) {
    this.timing = timing;
  }

  /**
   * Stores the value as given, including negatives, NaN or null; nothing here converts or rounds
   * it.
   */
  public FacultyMemberCourseViewModel lectureTime(Double lectureTime) {
    this.lectureTime = lectureTime;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Double getLectureTime() {
    return lectureTime;
  }
  public void setLectureTime(Double lectureTime) {
    this.lectureTime = lectureTime;
  }

  /**
   * Joda DateTime is immutable, so the caller cannot change this field's value through the
   * reference it passed.
   */
  public FacultyMemberCourseViewModel createdAt(DateTime createdAt) {
    this.createdAt = createdAt;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public DateTime getCreatedAt() {
    return createdAt;
  }
  public void setCreatedAt(DateTime createdAt) {
    this.createdAt = createdAt;
  }

  public FacultyMemberCourseViewModel updatedAt(DateTime updatedAt) {
    this.updatedAt = updatedAt;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public DateTime getUpdatedAt() {
    return updatedAt;
  }
  public void setUpdatedAt(DateTime updatedAt) {
    this.updatedAt = updatedAt;
  }

  public FacultyMemberCourseViewModel notes(String notes) {
    this.notes = notes;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getNotes() {
    return notes;
  }
  public void setNotes(String notes) {
    this.notes = notes;
  }

  public FacultyMemberCourseViewModel days(String days) {
    this.days = days;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getDays() {
    return days;
  }
  public void setDays(String days) {
    this.days = days;
  }

  /**
   * Stored as given; nothing in this class checks its format or uniqueness.
   */
  public FacultyMemberCourseViewModel enrollingCode(String enrollingCode) {
    this.enrollingCode = enrollingCode;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public String getEnrollingCode() {
    return enrollingCode;
  }
  public void setEnrollingCode(String enrollingCode) {
    this.enrollingCode = enrollingCode;
  }

  public FacultyMemberCourseViewModel isRegistrationOpen(Boolean isRegistrationOpen) {
    this.isRegistrationOpen = isRegistrationOpen;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Boolean getIsRegistrationOpen() {
    return isRegistrationOpen;
  }
  public void setIsRegistrationOpen(Boolean isRegistrationOpen) {
    this.isRegistrationOpen = isRegistrationOpen;
  }

  /**
   * Accepts only the five CourseTypeEnum constants or null, so free text cannot reach this field
   * from Java code.
   */
  public FacultyMemberCourseViewModel courseType(CourseTypeEnum courseType) {
    this.courseType = courseType;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public CourseTypeEnum getCourseType() {
    return courseType;
  }
  public void setCourseType(CourseTypeEnum courseType) {
    this.courseType = courseType;
  }

  public FacultyMemberCourseViewModel facultyMemberId(Long facultyMemberId) {
    this.facultyMemberId = facultyMemberId;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Long getFacultyMemberId() {
    return facultyMemberId;
  }
  public void setFacultyMemberId(Long facultyMemberId) {
    this.facultyMemberId = facultyMemberId;
  }

  /**
   * Keeps the caller's list itself, not a copy; passing null makes later addWarningMakrsItem calls
   * throw NullPointerException.
   */
  public FacultyMemberCourseViewModel warningMakrs(List<WarningMark> warningMakrs) {
    this.warningMakrs = warningMakrs;
    return this;
  }

  
  /**
   * Returns the live list, so items added through it take part in equals, hashCode and toString.
   */
  @ApiModelProperty(example = "null", value = "")
  public List<WarningMark> getWarningMakrs() {
    return warningMakrs;
  }
  public void setWarningMakrs(List<WarningMark> warningMakrs) {
    this.warningMakrs = warningMakrs;
  }
  /**
   * Appends to the list the field currently holds, which is the initial empty ArrayList unless a
   * setter or fluent call replaced it.
   */
  public FacultyMemberCourseViewModel addWarningMakrsItem(WarningMark warningMakrsItem) {
    this.warningMakrs.add(warningMakrsItem);
    return this;
  }

  public FacultyMemberCourseViewModel maxNumberOfExcuses(Integer maxNumberOfExcuses) {
    this.maxNumberOfExcuses = maxNumberOfExcuses;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Integer getMaxNumberOfExcuses() {
    return maxNumberOfExcuses;
  }
  public void setMaxNumberOfExcuses(Integer maxNumberOfExcuses) {
    this.maxNumberOfExcuses = maxNumberOfExcuses;
  }

  public FacultyMemberCourseViewModel isExcuseEnabled(Boolean isExcuseEnabled) {
    this.isExcuseEnabled = isExcuseEnabled;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Boolean getIsExcuseEnabled() {
    return isExcuseEnabled;
  }
  public void setIsExcuseEnabled(Boolean isExcuseEnabled) {
    this.isExcuseEnabled = isExcuseEnabled;
  }

  public FacultyMemberCourseViewModel autoAcceptExcuses(Boolean autoAcceptExcuses) {
    this.autoAcceptExcuses = autoAcceptExcuses;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Boolean getAutoAcceptExcuses() {
    return autoAcceptExcuses;
  }
  public void setAutoAcceptExcuses(Boolean autoAcceptExcuses) {
    this.autoAcceptExcuses = autoAcceptExcuses;
  }

  public FacultyMemberCourseViewModel attendanceMark(Double attendanceMark) {
    this.attendanceMark = attendanceMark;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Double getAttendanceMark() {
    return attendanceMark;
  }
  public void setAttendanceMark(Double attendanceMark) {
    this.attendanceMark = attendanceMark;
  }

  public FacultyMemberCourseViewModel absentMark(Double absentMark) {
    this.absentMark = absentMark;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Double getAbsentMark() {
    return absentMark;
  }
  public void setAbsentMark(Double absentMark) {
    this.absentMark = absentMark;
  }

  public FacultyMemberCourseViewModel enablePrivateMessages(Boolean enablePrivateMessages) {
    this.enablePrivateMessages = enablePrivateMessages;
    return this;
  }

  
  @ApiModelProperty(example = "null", value = "")
  public Boolean getEnablePrivateMessages() {
    return enablePrivateMessages;
  }
  public void setEnablePrivateMessages(Boolean enablePrivateMessages) {
    this.enablePrivateMessages = enablePrivateMessages;
  }

  /**
   * Two instances are equal only when all twenty-one fields match under Objects.equals; null
   * equals null, and the WarningMark lists must hold equal items in the same order.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
    // of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FacultyMemberCourseViewModel facultyMemberCourseViewModel = (FacultyMemberCourseViewModel) o;
    return Objects.equals(id, facultyMemberCourseViewModel.id) &&
        Objects.equals(title, facultyMemberCourseViewModel.title) &&
        Objects.equals(outline, facultyMemberCourseViewModel.outline) &&
        Objects.equals(outlineId, facultyMemberCourseViewModel.outlineId) &&
        Objects.equals(timing, facultyMemberCourseViewModel.timing) &&
        Objects.equals(lectureTime, facultyMemberCourseViewModel.lectureTime) &&
        Objects.equals(createdAt, facultyMemberCourseViewModel.createdAt) &&
        Objects.equals(updatedAt, facultyMemberCourseViewModel.updatedAt) &&
        Objects.equals(notes, facultyMemberCourseViewModel.notes) &&
        Objects.equals(days, facultyMemberCourseViewModel.days) &&
        Objects.equals(enrollingCode, facultyMemberCourseViewModel.enrollingCode) &&
        Objects.equals(isRegistrationOpen, facultyMemberCourseViewModel.isRegistrationOpen) &&
        Objects.equals(courseType, facultyMemberCourseViewModel.courseType) &&
        Objects.equals(facultyMemberId, facultyMemberCourseViewModel.facultyMemberId) &&
        Objects.equals(warningMakrs, facultyMemberCourseViewModel.warningMakrs) &&
        Objects.equals(maxNumberOfExcuses, facultyMemberCourseViewModel.maxNumberOfExcuses) &&
        Objects.equals(isExcuseEnabled, facultyMemberCourseViewModel.isExcuseEnabled) &&
        Objects.equals(autoAcceptExcuses, facultyMemberCourseViewModel.autoAcceptExcuses) &&
        Objects.equals(attendanceMark, facultyMemberCourseViewModel.attendanceMark) &&
        Objects.equals(absentMark, facultyMemberCourseViewModel.absentMark) &&
        Objects.equals(enablePrivateMessages, facultyMemberCourseViewModel.enablePrivateMessages);
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, so equal objects get equal hashes; changing any field,
    // or the list's contents, after use as a HashMap key changes the hash.
    return Objects.hash(id, title, outline, outlineId, timing, lectureTime, createdAt, updatedAt, notes, days, enrollingCode, isRegistrationOpen, courseType, facultyMemberId, warningMakrs, maxNumberOfExcuses, isExcuseEnabled, autoAcceptExcuses, attendanceMark, absentMark, enablePrivateMessages);
  }


  /**
   * Prints one line per field between "class FacultyMemberCourseViewModel {" and "}", e.g. "
   * id: 3" for id 3 and "    notes: null" when notes is unset.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class FacultyMemberCourseViewModel {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    outline: ").append(toIndentedString(outline)).append("\n");
    sb.append("    outlineId: ").append(toIndentedString(outlineId)).append("\n");
    sb.append("    timing: ").append(toIndentedString(timing)).append("\n");
    sb.append("    lectureTime: ").append(toIndentedString(lectureTime)).append("\n");
    sb.append("    createdAt: ").append(toIndentedString(createdAt)).append("\n");
    sb.append("    updatedAt: ").append(toIndentedString(updatedAt)).append("\n");
    sb.append("    notes: ").append(toIndentedString(notes)).append("\n");
    sb.append("    days: ").append(toIndentedString(days)).append("\n");
    sb.append("    enrollingCode: ").append(toIndentedString(enrollingCode)).append("\n");
    sb.append("    isRegistrationOpen: ").append(toIndentedString(isRegistrationOpen)).append("\n");
    // CourseTypeEnum.toString supplies the text here, so YEAR prints as Year.
    sb.append("    courseType: ").append(toIndentedString(courseType)).append("\n");
    sb.append("    facultyMemberId: ").append(toIndentedString(facultyMemberId)).append("\n");
    // The list prints through its own toString, and toIndentedString indents each extra line of
    // the elements by four more spaces.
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
  private String toIndentedString(java.lang.Object o) {
    // Unset fields print as the text null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Example: "A\nB" becomes "A\n    B"; the first line is left as is because the caller has
    // already placed it after the field label.
    return o.toString().replace("\n", "\n    ");
  }
}
