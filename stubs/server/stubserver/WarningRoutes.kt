// Stub server: warnings faculty members send to students of their courses, one by one or by days absent.
package stubserver

import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.BulkWarningModel
import io.swagger.client.model.ResultMetadata
import io.swagger.client.model.SendWarningBindingModel
import io.swagger.client.model.StudentCourseViewModel
import io.swagger.client.model.StudentWarningResult
import io.swagger.client.model.StudentWarningViewModel
import io.swagger.client.model.UpdateStudentUnseenWarningBindingModel
import io.swagger.client.model.WarningSearchCrieteria
import io.swagger.client.model.WarningViewModel
import org.joda.time.DateTime

class CourseWarning(val id: Long, val course: Course, val student: User, val type: WarningViewModel.TypeEnum, val message: String?) {
    var createdAt: DateTime = DateTime.now()
}

val courseWarnings = mutableListOf<CourseWarning>()

private fun CourseWarning.view() = WarningViewModel().id(id).type(type).message(message).createdAt(createdAt).student(studentView(student))

private fun CourseWarning.forStudent() = StudentWarningViewModel().id(id).type(StudentWarningViewModel.TypeEnum.valueOf(type.name))
    .message(message).createdAt(createdAt).course(StudentCourseViewModel().id(course.id).title(course.model.title)
        .facultyMemberName(course.owner.displayName.ifEmpty { course.owner.name }).facultyMemberUserId(course.owner.id)
        .createdAt(course.model.createdAt))

/** Records a warning to [student] and puts it in the student's feed. */
fun StubServer.warn(course: Course, student: User, type: WarningViewModel.TypeEnum, message: String?) {
    courseWarnings.add(CourseWarning(nextId(), course, student, type, message))
    activity(student, TypeEnum.WARNINGMESSAGE, course.owner, course, message)
}

private fun StubServer.student(course: Course, id: Long?): User =
    course.students.firstOrNull { it.numId == id } ?: throw HttpError(404, "The student was not found.")

fun StubServer.warningRoutes() {
    route("GET", "/api/FacultyMember/GetWarningsByCourse") { r ->
        val course = taughtCourse(r.me, r.long("courseId"))
        courseWarnings.filter { it.course == course }.reversed().map { it.view() }
    }
    route("GET", "/api/FacultyMember/GetWarningsByCourseAndStudent") { r ->
        val course = taughtCourse(r.me, r.long("courseId"))
        courseWarnings.filter { it.course == course && it.student.numId == r.long("studentId") }.reversed().map { it.view() }
    }
    route("POST", "/api/FacultyMember/SendWarning") { r ->
        val m = r.body(SendWarningBindingModel::class.java)
        val course = taughtCourse(r.me, m.courseId)
        warn(course, student(course, m.studentId), WarningViewModel.TypeEnum.valueOf((m.type ?: SendWarningBindingModel.TypeEnum.OTHER).name), m.message)
        null
    }
    route("DELETE", "/api/FacultyMember/DeleteWarning") { r ->
        courseWarnings.remove(courseWarnings.firstOrNull { it.id == r.long("warningId") && it.course.owner == r.me }
            ?: throw HttpError(404, "The warning was not found."))
        null
    }
    route("POST", "/api/Warning/SendBulkWarinings") { r ->
        val m = r.body(BulkWarningModel::class.java)
        val course = taughtCourse(r.me, m.courseId)
        if (m.warnings.isEmpty()) throw HttpError(400, "Add at least one warning.")
        if (m.warnings.any { (it.numberOfDays ?: 0) < 1 || it.warningType == null }) throw HttpError(400, "Each warning needs its days and its type.")
        m.warnings.forEach { w ->
            val type = WarningViewModel.TypeEnum.valueOf(w.warningType.name)
            course.students.forEach { s ->
                val absent = course.linesOf(s).count { it.state == LineState.ABSENT }
                if (absent >= w.numberOfDays && courseWarnings.none { it.course == course && it.student == s && it.type == type })
                    warn(course, s, type, "You have been absent $absent days in ${course.model.title}.")
            }
        }
        null
    }
    route("POST", "/api/Student/GetAllWarning") { r ->
        val c = r.body(WarningSearchCrieteria::class.java)
        val all = courseWarnings.filter { it.student == r.me }.reversed()
        val size = c.pageSize ?: 10
        val page = c.pageNumber ?: 1
        StudentWarningResult().warnings(all.drop((page - 1) * size).take(size).map { it.forStudent() }).metadata(ResultMetadata()
            .pageNumber(page).pageSize(size).totalItemCount(all.size).hasNextPage(page * size < all.size))
    }
    route("GET", "/api/Student/GetWarningsByCourse") { r ->
        val course = takenCourse(r.me, r.long("courseId"))
        courseWarnings.filter { it.course == course && it.student == r.me }.reversed().map { it.forStudent() }
    }
    route("PUT", "/api/Student/UpdateSeenWarnings") { r ->
        val courseId = r.body(UpdateStudentUnseenWarningBindingModel::class.java).courseId
        activities[r.me.id]?.filter { it.type == TypeEnum.WARNINGMESSAGE && it.courseId == courseId }?.forEach { it.isSeen = true }
        null
    }
}
