// Stub server: excuses students send for their absences, and the faculty member's answers to them.
package stubserver

import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.ExecuseCourseViewModel
import io.swagger.client.model.ExecuseFacultyMemberViewModel
import io.swagger.client.model.ExecuseResult
import io.swagger.client.model.ExecuseSearchCrieteria
import io.swagger.client.model.ExecuseStudentViewModel
import io.swagger.client.model.ExecuseViewModel
import io.swagger.client.model.ResultMetadata
import io.swagger.client.model.SendExcuseInputModel
import io.swagger.client.model.StudentExecuseViewModel
import io.swagger.client.model.StudentExecuseViewModel.SateEnum
import io.swagger.client.model.UpdateExecuseBindingModel
import org.joda.time.DateTime

class Excuse(val id: Long, val line: AttendanceLine, val message: String?, val imageUrl: String?) {
    var state = SateEnum.WAITING
    var createdAt: DateTime = DateTime.now()
    var updatedAt: DateTime = createdAt
    val course get() = line.sheet.course
}

val excuses = mutableListOf<Excuse>()

private fun Excuse.view() = StudentExecuseViewModel().id(id).sate(state).messeage(message).imageUrl(imageUrl)
    .attendanceDate(line.sheet.model.attendanceDate).createdAt(createdAt).updatedAt(updatedAt).student(studentView(line.student))

private fun Excuse.courseView() = ExecuseCourseViewModel().id(course.id).title(course.model.title)
    .createdAt(course.model.createdAt).updatedAt(course.model.updatedAt)

/** Records [me]'s excuse for an absent line of theirs, as the course's settings allow, and tells the faculty member. */
fun StubServer.sendExcuse(me: User, lineId: Long?, message: String?, image: Part?): StudentExecuseViewModel {
    val line = attendanceSheets.flatMap { it.allLines }.firstOrNull { it.id == lineId && it.student == me }
        ?: throw HttpError(404, "The attendance line was not found.")
    val course = line.sheet.course
    if (excuses.any { it.line == line }) throw HttpError(400, "An excuse was already sent for this day.")
    if (line.state != LineState.ABSENT) throw HttpError(400, "Only an absence can be excused.")
    if (course.model.isExcuseEnabled == false) throw HttpError(400, "This course takes no excuses.")
    val max = course.model.maxNumberOfExcuses
    if (max != null && excuses.count { it.course == course && it.line.student == me } >= max)
        throw HttpError(400, "The course allows no more than $max excuses.")
    val e = Excuse(nextId(), line, message, image?.let { store(it) }).also { excuses.add(it) }
    if (course.model.autoAcceptExcuses == true) {
        e.state = SateEnum.ACCEPTED
        line.state = LineState.EXECUSE
    }
    activity(course.owner, TypeEnum.EXCUSEREQUEST, me, course, message) {
        it.excuseRequestId(e.id).excuseRequest(ExecuseFacultyMemberViewModel().execuseId(e.id).sate(ExecuseFacultyMemberViewModel.SateEnum.valueOf(e.state.name))
            .messeage(message).imageUrl(e.imageUrl).attendanceDate(line.sheet.model.attendanceDate).createdAt(e.createdAt)
            .updatedAt(e.updatedAt).student(studentView(me)).course(e.courseView()))
    }
    return e.view()
}

fun StubServer.excuseRoutes() {
    route("POST", "/api/Execuse/SendExecuseNoImage") { r ->
        val m = r.body(SendExcuseInputModel::class.java)
        sendExcuse(r.me, m.attendanceLineId, m.message, null)
    }
    route("POST", "/api/Student/SendExecuseWithImage") { r ->
        sendExcuse(r.me, r.parts.firstOrNull { it.name == "attendanceLineId" }?.text?.toLongOrNull(),
            r.parts.firstOrNull { it.name == "message" }?.text, r.file())
    }
    route("GET", "/api/Student/GetExecuse") { r ->
        excuses.firstOrNull { it.line.id == r.long("attendanceLineId") && it.line.student == r.me }?.view()
            ?: throw HttpError(404, "No excuse was sent for this day.")
    }
    route("GET", "/api/Student/GetExecuseByCourse") { r ->
        val course = takenCourse(r.me, r.long("courseId"))
        excuses.filter { it.course == course && it.line.student == r.me }.map { it.view() }.reversed()
    }
    route("POST", "/api/Student/GetAllExecuses") { r ->
        val c = r.body(ExecuseSearchCrieteria::class.java)
        val all = excuses.filter { it.line.student == r.me }.reversed()
        val size = c.pageSize ?: 10
        val page = c.pageNumber ?: 1
        ExecuseResult().execuses(all.drop((page - 1) * size).take(size).map { it.view() }).metadata(ResultMetadata()
            .pageNumber(page).pageSize(size).totalItemCount(all.size).hasNextPage(page * size < all.size))
    }
    route("GET", "/api/FacultyMember/GetExecuse") { r ->
        excuses.firstOrNull { it.id == r.long("execuseId") && it.course.owner == r.me }?.view()
            ?: throw HttpError(404, "The excuse was not found.")
    }
    route("GET", "/api/FacultyMember/GetExecuseByCourse") { r ->
        val course = taughtCourse(r.me, r.long("courseId"))
        excuses.filter { it.course == course }.map { it.view() }.reversed()
    }
    route("GET", "/api/Execuse/GetStudentExecusesByCourse") { r ->
        val course = taughtCourse(r.me, r.long("courseId"))
        excuses.filter { it.course == course && it.line.student.numId == r.long("studentId") }.reversed().map {
            ExecuseViewModel().id(it.id).sate(ExecuseViewModel.SateEnum.valueOf(it.state.name)).messeage(it.message)
                .imageUrl(it.imageUrl).attendanceDate(it.line.sheet.model.attendanceDate).createdAt(it.createdAt)
        }
    }
    route("PUT", "/api/FacultyMember/UpdateExecuseState") { r ->
        val m = r.body(UpdateExecuseBindingModel::class.java)
        val e = excuses.firstOrNull { it.id == m.execuseId && it.course.owner == r.me } ?: throw HttpError(404, "The excuse was not found.")
        e.state = SateEnum.valueOf((m.state ?: throw HttpError(400, "State is required")).name)
        e.updatedAt = DateTime.now()
        if (e.line.state == LineState.ABSENT || e.line.state == LineState.EXECUSE)
            e.line.state = if (e.state == SateEnum.ACCEPTED) LineState.EXECUSE else LineState.ABSENT
        activity(e.line.student, TypeEnum.EXCUSEREPLY, r.me, e.course, e.state.toString()) {
            it.excuseReplyId(e.id).excuseReply(ExecuseStudentViewModel().execuseId(e.id).sate(ExecuseStudentViewModel.SateEnum.valueOf(e.state.name))
                .messeage(e.message).imageUrl(e.imageUrl).attendanceDate(e.line.sheet.model.attendanceDate)
                .createdAt(e.createdAt).updatedAt(e.updatedAt).course(e.courseView()))
        }
        null
    }
}
