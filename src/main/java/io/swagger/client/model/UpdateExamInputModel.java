/*
 * Request body for editing an exam: ExamId, Title, NumberOfQuestions, NumberOfChoices, AllowCopy
 * and MarkOfEachQuestion, each mapped by Gson to the JSON key in its @SerializedName. The swagger
 * metadata marks all six as required, but every field starts null and no method here checks or
 * bounds them, so a missing, zero or negative value passes through unchanged. Fluent methods
 * return this for chaining, setters assign directly, and equals, hashCode and toString read all
 * six fields in one fixed order.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class UpdateExamInputModel   {
  @SerializedName("ExamId")
  private Long examId = null;

  @SerializedName("Title")
  private String title = null;

  /**
   * Boxed so that an unset count is null rather than 0; unboxing a null value into an int throws
   * NullPointerException.
   */
  @SerializedName("NumberOfQuestions")
  private Integer numberOfQuestions = null;

  @SerializedName("NumberOfChoices")
  private Integer numberOfChoices = null;

  @SerializedName("AllowCopy")
  private Boolean allowCopy = null;

  /**
   * Holds a per-question mark only; this class never multiplies it by numberOfQuestions, so a
   * caller that needs the exam total works it out itself, e.g. 20 questions at 0.5 gives 10.0.
   */
  @SerializedName("MarkOfEachQuestion")
  private Double markOfEachQuestion = null;

  public UpdateExamInputModel examId(Long examId) {
    this.examId = examId;
    return this;
  }

   /**
   * Get examId
   * @return examId
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public Long getExamId() {
    return examId;
  }

  public void setExamId(Long examId) {
    this.examId = examId;
  }

  public UpdateExamInputModel title(String title) {
    this.title = title;
    return this;
  }

   /**
   * Get title
   * @return title
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Because each fluent method returns this, new
   * UpdateExamInputModel().examId(3L).numberOfQuestions(20).numberOfChoices(4) builds the whole
   * object in one expression.
   */
  public UpdateExamInputModel numberOfQuestions(Integer numberOfQuestions) {
    this.numberOfQuestions = numberOfQuestions;
    return this;
  }

   /**
   * Get numberOfQuestions
   * @return numberOfQuestions
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public Integer getNumberOfQuestions() {
    return numberOfQuestions;
  }

  public void setNumberOfQuestions(Integer numberOfQuestions) {
    this.numberOfQuestions = numberOfQuestions;
  }

  public UpdateExamInputModel numberOfChoices(Integer numberOfChoices) {
    this.numberOfChoices = numberOfChoices;
    return this;
  }

   /**
   * Get numberOfChoices
   * @return numberOfChoices
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public Integer getNumberOfChoices() {
    return numberOfChoices;
  }

  public void setNumberOfChoices(Integer numberOfChoices) {
    this.numberOfChoices = numberOfChoices;
  }

  public UpdateExamInputModel allowCopy(Boolean allowCopy) {
    this.allowCopy = allowCopy;
    return this;
  }

   /**
   * Get allowCopy
   * @return allowCopy
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public Boolean getAllowCopy() {
    return allowCopy;
  }

  public void setAllowCopy(Boolean allowCopy) {
    this.allowCopy = allowCopy;
  }

  public UpdateExamInputModel markOfEachQuestion(Double markOfEachQuestion) {
    this.markOfEachQuestion = markOfEachQuestion;
    return this;
  }

   /**
   * Get markOfEachQuestion
   * @return markOfEachQuestion
  **/
  @ApiModelProperty(example = "null", required = true, value = "")
  public Double getMarkOfEachQuestion() {
    return markOfEachQuestion;
  }

  public void setMarkOfEachQuestion(Double markOfEachQuestion) {
    this.markOfEachQuestion = markOfEachQuestion;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UpdateExamInputModel updateExamInputModel = (UpdateExamInputModel) o;
    // The Double field compares through Double.equals, so 0.5 equals 0.5, NaN equals NaN and 0.0
    // differs from -0.0; a null field equals only null.
    return Objects.equals(this.examId, updateExamInputModel.examId) &&
        Objects.equals(this.title, updateExamInputModel.title) &&
        Objects.equals(this.numberOfQuestions, updateExamInputModel.numberOfQuestions) &&
        Objects.equals(this.numberOfChoices, updateExamInputModel.numberOfChoices) &&
        Objects.equals(this.allowCopy, updateExamInputModel.allowCopy) &&
        Objects.equals(this.markOfEachQuestion, updateExamInputModel.markOfEachQuestion);
  }

  @Override
  public int hashCode() {
    // Uses the same fields in the same order as equals, so equal objects get equal hashes;
    // changing any field afterwards changes the hash.
    return Objects.hash(examId, title, numberOfQuestions, numberOfChoices, allowCopy, markOfEachQuestion);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UpdateExamInputModel {\n");
    
    sb.append("    examId: ").append(toIndentedString(examId)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    numberOfQuestions: ").append(toIndentedString(numberOfQuestions)).append("\n");
    sb.append("    numberOfChoices: ").append(toIndentedString(numberOfChoices)).append("\n");
    sb.append("    allowCopy: ").append(toIndentedString(allowCopy)).append("\n");
    sb.append("    markOfEachQuestion: ").append(toIndentedString(markOfEachQuestion)).append("\n");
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
    // Returns "null" for an unset field so toString never throws, and indents nested lines four
    // spaces, e.g. "x\ny" becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }

}
