// Stub server: polls of a course (faculty member: create for several courses, images, open/close, results, voters;
// student: list, detail, vote), and the course lists of the course pickers when no other area serves them.
package stubserver

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.BulkPollViewModel
import io.swagger.client.model.CreateBulkPollInputModel
import io.swagger.client.model.PollMediaItemOutputModel
import io.swagger.client.model.PollOptionOutputModel
import io.swagger.client.model.PollOutputModel
import io.swagger.client.model.UpdatePollInputModel
import io.swagger.client.model.VoteInputModel
import io.swagger.client.model.VoteOutputModel
import org.joda.time.DateTime

/** A poll of one course; [votes] holds each student's chosen option id and when it was cast. */
class Poll(val model: PollOutputModel, val course: Course) {
    val votes = LinkedHashMap<User, Pair<Long, DateTime>>()
}

val polls = mutableListOf<Poll>()

/** A new poll in [course] with one option per text, announced to the course's students. */
fun StubServer.newPoll(course: Course, description: String, options: List<String>, open: Boolean = true,
                       alwaysShowResults: Boolean = false): Poll {
    val model = PollOutputModel().id(nextId()).description(description).isOpen(open).allwaysShowResults(alwaysShowResults)
        .createdAt(DateTime.now()).options(options.map { PollOptionOutputModel().id(nextId()).text(it) })
    return Poll(model, course).also { poll ->
        polls.add(0, poll)
        course.students.forEach { activity(it, ActivityOutputModel.TypeEnum.POLL, course.owner, course, description) { a -> a.broadcastMessageId(model.id) } }
    }
}

/** The poll with its vote counts; for a student, the option chosen is marked selected. */
fun pollView(p: Poll, student: User? = null): PollOutputModel {
    val m = p.model
    return PollOutputModel().id(m.id).description(m.description).isOpen(m.isOpen).allwaysShowResults(m.allwaysShowResults)
        .createdAt(m.createdAt).meidaItems(m.meidaItems).options(m.options.map { o ->
            PollOptionOutputModel().id(o.id).text(o.text).count(p.votes.values.count { it.first == o.id })
                .isSelected(student?.let { p.votes[it]?.first == o.id })
        })
}

fun StubServer.myPoll(me: User, id: Long?): Poll =
    polls.firstOrNull { it.model.id == id && it.course.owner == me } ?: throw HttpError(404, "The poll was not found.")

fun StubServer.studentPoll(me: User, id: Long?): Poll =
    polls.firstOrNull { it.model.id == id && me in it.course.students } ?: throw HttpError(404, "The poll was not found.")

fun StubServer.myCourse(me: User, id: Long?): Course = course(id).also { if (it.owner != me) throw HttpError(403, "The course is not yours.") }

fun StubServer.enrolledCourse(me: User, id: Long?): Course = course(id).also { if (me !in it.students) throw HttpError(403, "You are not enrolled in this course.") }

fun StubServer.pollRoutes() {
    route("GET", "/api/Poll/GetPollsByCourse") { r -> myCourse(r.me, r.long("courseId")).let { c -> polls.filter { it.course == c }.map { pollView(it) } } }
    route("POST", "/api/Poll/CreateBulkPoll") { r ->
        val m = r.body(CreateBulkPollInputModel::class.java)
        if (m.description.isNullOrBlank()) throw HttpError(400, "The description is required.")
        if (m.courseIds.isEmpty()) throw HttpError(400, "Choose at least one course.")
        if (m.options.size !in 2..4 || m.options.any { it.text.isNullOrBlank() }) throw HttpError(400, "A poll has 2 to 4 options, none empty.")
        val chosen = m.courseIds.map { myCourse(r.me, it) }
        BulkPollViewModel().pollIds(chosen.map {
            newPoll(it, m.description, m.options.map { o -> o.text }, m.isOpen ?: true, m.allwaysShowResults ?: false).model.id
        })
    }
    route("POST", "/api/Poll/BulkUploadImage") { r ->
        val ids = r.parts.firstOrNull { it.name == "pollIds" }?.text?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()
        val chosen = ids.map { myPoll(r.me, it) }
        if (chosen.isEmpty()) throw HttpError(400, "pollIds is required")
        val url = driveAdd(r.me, r.file())
        chosen.forEach { it.model.addMeidaItemsItem(PollMediaItemOutputModel().id(nextId()).mediaUrl(url)) }
        null
    }
    route("PUT", "/api/Poll/Update") { r ->
        val m = r.body(UpdatePollInputModel::class.java)
        myPoll(r.me, m.pollId).model.apply { m.isOpen?.let { isOpen = it }; m.allwaysShowResults?.let { allwaysShowResults = it } }
        null
    }
    route("DELETE", "/api/Poll/Delete") { r -> polls.remove(myPoll(r.me, r.long("pollId"))); null }
    route("GET", "/api/Poll/GetPollDetail") { r -> pollView(myPoll(r.me, r.long("pollId"))) }
    route("GET", "/api/Poll/GetPollOptionDetail") { r ->
        val id = r.long("pollOptionId")
        val poll = polls.firstOrNull { p -> p.course.owner == r.me && p.model.options.any { it.id == id } } ?: throw HttpError(404, "The option was not found.")
        poll.votes.filter { it.value.first == id }.map { (student, vote) -> VoteOutputModel().student(studentView(student)).createdAt(vote.second) }
    }
    route("GET", "/api/Poll/GetStudentPollsByCourse") { r ->
        enrolledCourse(r.me, r.long("courseId")).let { c -> polls.filter { it.course == c }.map { pollView(it, r.me) } }
    }
    route("GET", "/api/Poll/GetStudentPollDetail") { r -> pollView(studentPoll(r.me, r.long("pollId")), r.me) }
    route("POST", "/api/Poll/Vote") { r ->
        val id = r.body(VoteInputModel::class.java).pollOptionId
        val poll = polls.firstOrNull { p -> r.me in p.course.students && p.model.options.any { it.id == id } } ?: throw HttpError(404, "The option was not found.")
        if (poll.model.isOpen != true) throw HttpError(400, "The poll is closed.")
        poll.votes[r.me] = id to DateTime.now()
        null
    }
}
