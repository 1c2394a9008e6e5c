// Stub server: attendance sheets and their lines, marking, signing with a code, summaries and the student report.
package stubserver

import io.swagger.client.model.AttendanceSummaryViewModel
import io.swagger.client.model.AttendanceViewModel
import io.swagger.client.model.BulkMarkAttendanceInputModel
import io.swagger.client.model.FacultyMemberAttendanceLineViewModel
import io.swagger.client.model.FacultyMemberAttendanceViewModel
import io.swagger.client.model.FacultyMemberStudentAttendanceViewModel
import io.swagger.client.model.StudentAttendanceLine
import io.swagger.client.model.StudentAttendanceViewModel
import io.swagger.client.model.UpdateAttendanceBindingModel
import org.joda.time.DateTime

typealias LineState = FacultyMemberAttendanceLineViewModel.StateEnum

/** An attendance sheet of a course: each enrolled student has a line on it, absent until marked. */
class AttendanceSheet(val course: Course, val model: AttendanceViewModel) {
    val allLines = mutableListOf<AttendanceLine>()

    /** The lines of the students enrolled now; a student enrolled later gets one when first asked. */
    fun lines(): List<AttendanceLine> = course.students.map { s ->
        allLines.firstOrNull { it.student == s } ?: AttendanceLine(StubServer.nextId(), this, s).also { allLines.add(it) }
    }
}

class AttendanceLine(val id: Long, val sheet: AttendanceSheet, val student: User) {
    var state = LineState.ABSENT
}

val attendanceSheets = mutableListOf<AttendanceSheet>()

/** The course [id] when [me] teaches it. */
fun taughtCourse(me: User, id: Long?): Course = StubServer.course(id).also {
    if (it.owner != me) throw HttpError(403, "The course is not yours.")
}

/** The course [id] when [me] is enrolled in it. */
fun takenCourse(me: User, id: Long?): Course = StubServer.course(id).also {
    if (me !in it.students) throw HttpError(403, "You are not enrolled in this course.")
}

/** The lines of [student] on every sheet of the course, oldest sheet first. */
fun Course.linesOf(student: User): List<AttendanceLine> =
    attendanceSheets.filter { it.course == this }.flatMap { it.lines() }.filter { it.student == student }

private fun List<AttendanceLine>.n(state: LineState) = count { it.state == state }

private fun AttendanceLine.view() = FacultyMemberAttendanceLineViewModel().id(id).studentId(student.numId)
    .studentName(student.name).studentUniversityId(student.universityId).attendanceDate(sheet.model.attendanceDate).state(state)

/** A new sheet of [course] dated now, with its own code, open for signing. */
fun StubServer.newSheet(course: Course): AttendanceSheet {
    var code: String
    do code = (100000..999999).random().toString() while (attendanceSheets.any { it.model.code == code })
    val now = DateTime.now()
    return AttendanceSheet(course, AttendanceViewModel().id(nextId()).code(code).codeIsValid(true).attendanceDate(now).createdAt(now))
        .also { attendanceSheets.add(it) }
}

private fun StubServer.sheet(r: Request): AttendanceSheet =
    attendanceSheets.firstOrNull { it.model.id == r.long("attendanceId") && it.course.owner == r.me }
        ?: throw HttpError(404, "The attendance was not found.")

fun StubServer.attendanceRoutes() {
    route("GET", "/api/FacultyMember/GetAttendances") { r ->
        val course = taughtCourse(r.me, r.long("courseId"))
        attendanceSheets.filter { it.course == course }.map { it.model }.reversed()
    }
    route("POST", "/api/FacultyMember/CreateAttendance") { r -> newSheet(taughtCourse(r.me, r.long("courseId"))).model }
    route("PUT", "/api/FacultyMember/UpdateAttendance") { r ->
        val m = r.body(UpdateAttendanceBindingModel::class.java)
        val sheet = attendanceSheets.firstOrNull { it.model.id == m.id && it.course.owner == r.me }
            ?: throw HttpError(404, "The attendance was not found.")
        m.attendanceDate?.let { sheet.model.attendanceDate = it }
        m.codeIsValid?.let { sheet.model.codeIsValid = it }
        null
    }
    route("DELETE", "/api/FacultyMember/DeleteAttendance") { r ->
        val sheet = sheet(r)
        attendanceSheets.remove(sheet)
        excuses.removeAll { it.line.sheet == sheet }
        null
    }
    route("GET", "/api/FacultyMember/GetAttendanceLines") { r ->
        val lines = sheet(r).lines()
        FacultyMemberAttendanceViewModel().lines(lines.map { it.view() }).totalCount(lines.size)
            .totalPresent(lines.n(LineState.PRESENT)).totalAbsent(lines.n(LineState.ABSENT)).totalLate(lines.n(LineState.LATE))
            .totalLeftEarly(lines.n(LineState.LEFTEARLY)).totalLateAndLeftEarly(lines.n(LineState.LATEANDLEFTEARLY))
            .totalExecuse(lines.n(LineState.EXECUSE))
    }
    route("POST", "/api/FacultyMember/BulkMarkAttendance") { r ->
        val marks = r.body(BulkMarkAttendanceInputModel::class.java).attendanceLinesStates.map { m ->
            val line = attendanceSheets.flatMap { it.allLines }.firstOrNull { it.id == m.attendanceLineId && it.sheet.course.owner == r.me }
                ?: throw HttpError(404, "The attendance line ${m.attendanceLineId} was not found.")
            line to LineState.valueOf((m.state ?: throw HttpError(400, "State is required")).name)
        }
        marks.forEach { (line, state) -> line.state = state }
        null
    }
    route("GET", "/api/FacultyMember/GetAttendanceSummary") { r ->
        val course = taughtCourse(r.me, r.long("courseId"))
        course.students.map { s ->
            val lines = course.linesOf(s)
            AttendanceSummaryViewModel().studentId(s.numId).studentName(s.name).studentUniversityId(s.universityId)
                .totalPresent(lines.n(LineState.PRESENT)).totalAbsent(lines.n(LineState.ABSENT)).totalLate(lines.n(LineState.LATE))
                .totalLeftEarly(lines.n(LineState.LEFTEARLY)).totalLateAndLeftEarly(lines.n(LineState.LATEANDLEFTEARLY))
                .totalExecuse(lines.n(LineState.EXECUSE))
        }
    }
    route("GET", "/api/Report/GetStudentAttendanceAsync") { r ->
        val course = taughtCourse(r.me, r.long("courseId"))
        val student = course.students.firstOrNull { it.numId == r.long("studentId") } ?: throw HttpError(404, "The student was not found.")
        val lines = course.linesOf(student)
        FacultyMemberStudentAttendanceViewModel().attendanceLines(lines.map { it.view() }).totalCount(lines.size)
            .daysPresent(lines.n(LineState.PRESENT)).daysAbsent(lines.n(LineState.ABSENT)).daysLate(lines.n(LineState.LATE))
            .daysLeftEarly(lines.n(LineState.LEFTEARLY)).daysLateLeftEarly(lines.n(LineState.LATEANDLEFTEARLY))
            .daysWithExecuse(lines.n(LineState.EXECUSE))
    }
    route("POST", "/api/Student/SignAttendanceWithCodeAsync") { r ->
        val sheet = attendanceSheets.firstOrNull { it.model.code == r.str("code").trim() && it.course in courses } ?: throw HttpError(400, "The code is not valid.")
        if (sheet.model.codeIsValid != true) throw HttpError(400, "The attendance code is closed.")
        if (r.me !in sheet.course.students) throw HttpError(400, "You are not enrolled in this course.")
        sheet.lines().first { it.student == r.me }.state = LineState.PRESENT
        null
    }
    route("GET", "/api/Student/GetCourseAttendanceAsync") { r ->
        val lines = takenCourse(r.me, r.long("courseId")).linesOf(r.me)
        StudentAttendanceViewModel().attendanceLines(lines.map {
            StudentAttendanceLine().id(it.id).attendaceDate(it.sheet.model.attendanceDate).state(StudentAttendanceLine.StateEnum.valueOf(it.state.name))
        }).totalCount(lines.size).daysPresent(lines.n(LineState.PRESENT)).daysAbsent(lines.n(LineState.ABSENT))
            .daysLate(lines.n(LineState.LATE)).daysLeftEarly(lines.n(LineState.LEFTEARLY))
            .daysLateLeftEarly(lines.n(LineState.LATEANDLEFTEARLY)).daysWithExecuse(lines.n(LineState.EXECUSE))
    }
}
