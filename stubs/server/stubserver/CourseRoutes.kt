// Stub server: a faculty member's courses and their students; a student's courses and enrolling by a course's code.
package stubserver

import io.swagger.client.model.CreateCourseModel
import io.swagger.client.model.StudentCourseViewModel
import io.swagger.client.model.StudentViewModel
import io.swagger.client.model.UpdateCourseModel
import org.joda.time.DateTime
import java.lang.reflect.Modifier

/** Each student's own code, which a faculty member enters to add the student to a course. */
val pinCodes = HashMap<String, String>()

fun pinCode(u: User): String = pinCodes.getOrPut(u.id) {
    var code: String
    do code = (100000..999999).random().toString() while (pinCodes.containsValue(code))
    code
}

/** Sets the fields of [input] that are not null on [model], matched by their JSON names. */
fun fill(model: Any, input: Any) {
    val tree = StubServer.gson.toJsonTree(model).asJsonObject
    StubServer.gson.toJsonTree(input).asJsonObject.entrySet().forEach { (k, v) -> tree.add(k, v) }
    val merged = StubServer.gson.fromJson(tree, model.javaClass)
    model.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true; it.set(model, it.get(merged)) }
}

fun studentCourse(c: Course): StudentCourseViewModel = StubServer.gson.fromJson(StubServer.gson.toJsonTree(c.model), StudentCourseViewModel::class.java)
    .facultyMemberName(c.owner.name).facultyMemberUserId(c.owner.id)

fun StubServer.ownCourse(r: Request, id: Long?): Course = course(id).takeIf { it.owner == r.me } ?: throw HttpError(404, "The course was not found.")

/** A student of the course [courseId] of the caller, or of any of the caller's courses when it is 0. */
fun StubServer.myStudent(r: Request, courseId: Long, match: (User) -> Boolean): StudentViewModel =
    courses.filter { it.owner == r.me && (courseId == 0L || it.id == courseId) }.flatMap { it.students }.firstOrNull(match)
        ?.let(::studentView) ?: throw HttpError(404, "The student was not found.")

fun StubServer.courseRoutes() {
    route("GET", "/api/FacultyMember/GetMyCourses") { r -> courses.filter { it.owner == r.me }.map { it.model } }
    route("POST", "/api/FacultyMember/CreateCourse") { r ->
        val m = r.body(CreateCourseModel::class.java)
        if (m.title.isNullOrBlank()) throw HttpError(400, "The title is required.")
        newCourse(r.me) { fill(it, m) }
        null
    }
    route("PUT", "/api/FacultyMember/UpdateCourse") { r ->
        val m = r.body(UpdateCourseModel::class.java)
        if (m.title?.isBlank() == true) throw HttpError(400, "The title is required.")
        ownCourse(r, m.courseId).model.apply { fill(this, m); updatedAt = DateTime.now() }
        null
    }
    route("DELETE", "/api/FacultyMember/DeleteCourse") { r -> courses.remove(ownCourse(r, r.long("courseId"))); null }
    route("GET", "/api/FacultyMember/GetCourseStudents") { r -> ownCourse(r, r.long("courseId")).students.map(::studentView) }
    route("GET", "/api/FacultyMember/GetStudent") { r -> myStudent(r, r.long("courseId")) { it.id == r.str("userId") } }
    route("GET", "/api/FacultyMember/GetStudentById") { r -> myStudent(r, r.long("courseId")) { it.numId == r.long("studentId") } }
    route("GET", "/api/FacultyMember/GetStudentLog") { r ->
        myStudent(r, 0) { it.numId == r.long("studentId") }
        userByNum(r.long("studentId")).log.asReversed()
    }
    route("DELETE", "/api/FacultyMember/DeleteStudentFromCourse") { r ->
        if (!ownCourse(r, r.long("fromCourseId")).students.remove(userByNum(r.long("studentId")))) throw HttpError(404, "The student is not in this course.")
        null
    }
    route("POST", "/api/FacultyMember/EnrollStudentByCode") { r ->
        val course = ownCourse(r, r.long("courseId"))
        val student = users.firstOrNull { it.isStudent && !it.deleted && pinCode(it) == r.str("code").trim() }
            ?: throw HttpError(404, "No student has the code ${r.str("code")}.")
        if (student in course.students) throw HttpError(400, "The student is already in this course.")
        course.students.add(student)
        studentView(student)
    }
    route("GET", "/api/Student/GetStudentCoursesAsync") { r -> courses.filter { r.me in it.students }.map(::studentCourse) }
    route("POST", "/api/Student/EnrollInCourseCodeAsync") { r ->
        if (!r.me.isStudent) throw HttpError(403, "Only students can enroll in a course.")
        val course = courses.firstOrNull { it.model.enrollingCode.equals(r.str("code").trim(), true) }
            ?: throw HttpError(404, "No course has the code ${r.str("code")}.")
        if (course.model.isRegistrationOpen != true) throw HttpError(400, "Registration in ${course.model.title} is closed.")
        if (r.me in course.students) throw HttpError(400, "You are already enrolled in ${course.model.title}.")
        course.students.add(r.me)
        studentCourse(course)
    }
}
