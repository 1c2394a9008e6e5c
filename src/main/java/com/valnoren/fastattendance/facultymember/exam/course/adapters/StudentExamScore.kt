/*
 * Adds an optional answer sheet to the student exam info, set after loading and read by the
 * student adapter.
 */
package com.valnoren.fastattendance.facultymember.exam.course.adapters

import io.swagger.client.model.StudentAnswerSheetOutputModel
import io.swagger.client.model.StudentExamInfo

class StudentExamScore:StudentExamInfo() {
    var studentAnswer:StudentAnswerSheetOutputModel?=null
}
