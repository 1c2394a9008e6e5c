// Stub server: minimal private copies of other areas' routes that the communication, books and events tests pass
// through (course pickers, a course's students, the activities feed); registered first, so the owning areas' routes
// replace them.
package stubserver

import io.swagger.client.model.ActivityResultViewModel
import io.swagger.client.model.ResultMetadata
import io.swagger.client.model.StudentCourseViewModel

fun StubServer.copiedRoutes() {
    route("GET", "/api/FacultyMember/GetMyCourses") { r -> courses.filter { it.owner == r.me }.map { it.model } }
    route("GET", "/api/Student/GetStudentCoursesAsync") { r ->
        courses.filter { r.me in it.students }.map {
            StudentCourseViewModel().id(it.id).title(it.model.title).enablePrivateMessages(it.model.enablePrivateMessages)
                .facultyMemberName(it.owner.name).facultyMemberUserId(it.owner.id).createdAt(it.model.createdAt)
        }
    }
    route("GET", "/api/FacultyMember/GetCourseStudents") { r ->
        course(r.long("courseId")).also { if (it.owner != r.me) throw HttpError(403, "This course is not yours.") }.students.map { studentView(it) }
    }
    route("GET", "/api/FacultyMember/GetStudent") { r -> studentView(course(r.long("courseId")).students.firstOrNull { it.id == r.q("userId") } ?: throw HttpError(404, "The student was not found.")) }
    route("GET", "/api/FacultyMember/GetStudentById") { r -> studentView(course(r.long("courseId")).students.firstOrNull { it.numId == r.long("studentId") } ?: throw HttpError(404, "The student was not found.")) }
    route("GET", "/api/Activity/SearchActivities") { r ->
        val all = (activities[r.me.id] ?: mutableListOf()).filter { r.q("unseenOnly") != "true" || it.isSeen != true }
        val size = r.int("pageSize").coerceAtLeast(1)
        val page = all.drop((r.int("pageNumber").coerceAtLeast(1) - 1) * size).take(size)
        ActivityResultViewModel().activities(page).metadata(ResultMetadata().pageNumber(r.int("pageNumber")).pageSize(size)
            .totalItemCount(all.size).hasNextPage(all.size > r.int("pageNumber") * size))
    }
    route("PUT", "/api/Activity/UpdateSeenActivity") { r ->
        (activities[r.me.id]?.firstOrNull { it.id == r.long("activityId") } ?: throw HttpError(404, "The activity was not found.")).isSeen = true
        null
    }
}
