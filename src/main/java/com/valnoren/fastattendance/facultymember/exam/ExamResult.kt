/*
 * Mutable holder for an exam version, student answers, an exam ID and a message.
 */
package com.valnoren.fastattendance.facultymember.exam

class ExamResult {
    var examVersion: Int = -1
    var studentAnswers: IntArray? = null
    var goUniExamID: String = ""
    var message: String = ""
}
