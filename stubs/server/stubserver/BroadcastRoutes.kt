// Stub server: a faculty member's broadcasts to the students of their courses, with images, readers and comments.
package stubserver

import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.BroadcastMessageCommentViewModel
import io.swagger.client.model.BroadcastMessageResultViewModel
import io.swagger.client.model.BroadcastMessageViewModel
import io.swagger.client.model.BulkBroadcastMessageViewModel
import io.swagger.client.model.ReuseMeidaImage
import io.swagger.client.model.SendBroadcastCommentModel
import io.swagger.client.model.SendBulkBroadcastMessageModel
import io.swagger.client.model.StudentBroadcastMessageLineViewModel
import org.joda.time.DateTime

/** One broadcast to one course; a bulk send makes one per course. */
class Broadcast(val id: Long, val course: Course, val title: String?, val message: String) {
    val createdAt: DateTime = DateTime.now()
    val mediaUrls = mutableListOf<String>()
    val readers = mutableSetOf<String>()
    val comments = mutableListOf<BroadcastMessageCommentViewModel>()
    val owner: User get() = course.owner
}

val broadcasts = mutableListOf<Broadcast>()

private fun shownName(u: User): String = u.displayName.ifEmpty { u.name }

private fun Broadcast.view(forOwner: Boolean): BroadcastMessageViewModel = BroadcastMessageViewModel().id(id).title(title)
    .message(message).courseId(course.id).courseTitle(course.model.title).createdAt(createdAt)
    .mediaUrl(mediaUrls.firstOrNull()).mediaUrls(mediaUrls.toMutableList())
    .students(if (!forOwner) null else course.students.filter { !it.deleted }
        .map { StudentBroadcastMessageLineViewModel().student(studentView(it)).seen(it.id in readers) })

private fun page(list: List<Broadcast>, r: Request, forOwner: Boolean): BroadcastMessageResultViewModel {
    val size = r.int("pageSize").coerceAtLeast(1)
    val from = (r.int("pageNumber").coerceAtLeast(1) - 1) * size
    return BroadcastMessageResultViewModel().broadcasts(list.sortedByDescending { it.id }.drop(from).take(size).map { it.view(forOwner) })
}

private fun StubServer.broadcast(id: Long?): Broadcast = broadcasts.firstOrNull { it.id == id } ?: throw HttpError(404, "The broadcast was not found.")

/** The broadcast, if [u] sent it or is enrolled in its course. */
private fun StubServer.readable(id: Long?, u: User): Broadcast = broadcast(id).also {
    if (it.owner != u && u !in it.course.students) throw HttpError(403, "This broadcast is not yours.")
}

private fun StubServer.owned(id: Long?, u: User): Broadcast = broadcast(id).also {
    if (it.owner != u) throw HttpError(403, "This broadcast is not yours.")
}

fun StubServer.broadcastRoutes() {
    route("GET", "/api/BroadcastMessage/GetFacultyMemberBroadcastMessages") { r -> page(broadcasts.filter { it.owner == r.me }, r, true) }
    route("GET", "/api/BroadcastMessage/GetStudentBroadcastMessages") { r -> page(broadcasts.filter { r.me in it.course.students }, r, false) }
    route("GET", "/api/BroadcastMessage/GetFacultyMemberBroadcastMessageDetail") { r ->
        val b = readable(r.long("broadcastMessageId"), r.me)
        if (b.owner != r.me) b.readers.add(r.me.id)
        b.view(b.owner == r.me)
    }
    route("GET", "/api/BroadcastMessage/GetBroadcastComments") { r -> readable(r.long("broadcastMessageId"), r.me).comments }
    route("POST", "/api/BroadcastMessage/AddComment") { r -> addComment(r.body(SendBroadcastCommentModel::class.java), r.me) }
    route("DELETE", "/api/BroadcastMessage/DeleteBroadcastComment") { r ->
        val id = r.long("commentId")
        val b = broadcasts.firstOrNull { b -> b.comments.any { it.id == id } } ?: throw HttpError(404, "The comment was not found.")
        if (b.owner != r.me && b.comments.first { it.id == id }.userId != r.me.id) throw HttpError(403, "This comment is not yours.")
        b.comments.removeAll { it.id == id }
        null
    }
    route("POST", "/api/BroadcastMessage/SendBulkBroadcastMessage") { r -> sendBulk(r.body(SendBulkBroadcastMessageModel::class.java), r.me) }
    route("POST", "/api/BroadcastMessage/BulkUploadBroadcastImage") { r ->
        val ids = r.parts.firstOrNull { it.name == "broadcastMessageIds" }?.text?.split(',')?.mapNotNull { it.trim().toLongOrNull() }
        if (ids.isNullOrEmpty()) throw HttpError(400, "broadcastMessageIds is required")
        val targets = ids.map { owned(it, r.me) }
        val url = store(r.file())
        targets.forEach { it.mediaUrls.add(url) }
        null
    }
    route("POST", "/api/BroadcastMessage/ReuseBroadcastImageUrl") { r ->
        val m = r.body(ReuseMeidaImage::class.java)
        if (broadcasts.none { it.owner == r.me && m.mediaUrl in it.mediaUrls }) throw HttpError(400, "The image is not one of your broadcasts'.")
        m.broadcastIds.orEmpty().map { owned(it, r.me) }.forEach { if (m.mediaUrl !in it.mediaUrls) it.mediaUrls.add(m.mediaUrl) }
        null
    }
    route("DELETE", "/api/BroadcastMessage/DeleteBroadcast") { r ->
        broadcasts.remove(owned(r.long("broadcastMessageId"), r.me))
        null
    }
}

private fun StubServer.sendBulk(m: SendBulkBroadcastMessageModel, me: User): BulkBroadcastMessageViewModel {
    if (m.content.isNullOrBlank()) throw HttpError(400, "The message is required.")
    if (m.courseIds.isNullOrEmpty()) throw HttpError(400, "Choose at least one course.")
    val targets = m.courseIds.distinct().map { course(it) }
    if (targets.any { it.owner != me }) throw HttpError(403, "This course is not yours.")
    val sent = targets.map { c -> Broadcast(nextId(), c, m.title, m.content).also { broadcasts.add(it) } }
    sent.forEach { b ->
        b.course.students.forEach { activity(it, TypeEnum.BROADCASTMESSAGE, me, b.course, b.message) { a -> a.broadcastMessageId(b.id) } }
    }
    return BulkBroadcastMessageViewModel().broadcastMessagesIds(sent.map { it.id })
}

private fun StubServer.addComment(m: SendBroadcastCommentModel, me: User): BroadcastMessageCommentViewModel {
    val b = readable(m.broadcastMessageId, me)
    if (m.content.isNullOrBlank()) throw HttpError(400, "The comment is empty.")
    val mentioned = m.mentionUserId?.let { id -> users.firstOrNull { it.id == id && !it.deleted } ?: throw HttpError(400, "The mentioned user was not found.") }
    val c = BroadcastMessageCommentViewModel().id(nextId()).body(m.content).userId(me.id).userDisplayName(shownName(me))
        .mentionUserId(mentioned?.id).mentionUserDisplayName(mentioned?.let { shownName(it) }).createdAt(DateTime.now())
    b.comments.add(c)
    if (mentioned != b.owner) activity(b.owner, TypeEnum.COMMENTONBROADCASTMESSAGE, me, b.course, m.content) { it.broadcastMessageId(b.id) }
    if (mentioned != null) activity(mentioned, TypeEnum.MENTIONONBROADCASTMESSAGE, me, b.course, m.content) { it.broadcastMessageId(b.id) }
    return c
}
