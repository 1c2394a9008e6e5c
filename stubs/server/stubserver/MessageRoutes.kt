// Stub server: private conversations between a course's faculty member and its students.
package stubserver

import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.ConversationCourseViewModel
import io.swagger.client.model.ConversationMessagesViewModel
import io.swagger.client.model.ConversationUserViewModel
import io.swagger.client.model.ConversationViewModel
import io.swagger.client.model.MessageViewModel
import io.swagger.client.model.SendMessageModel
import org.joda.time.DateTime

class Conversation(val id: Long, val course: Course, val users: List<User>) {
    val createdAt: DateTime = DateTime.now()
    val messages = mutableListOf<MessageViewModel>()
    fun other(u: User) = users.first { it != u }
}

val conversations = mutableListOf<Conversation>()

private fun Conversation.summary(me: User): ConversationViewModel {
    val other = other(me)
    return ConversationViewModel().id(id).course(ConversationCourseViewModel().id(course.id).title(course.model.title))
        .fromUser(ConversationUserViewModel().userId(other.id).name(other.displayName.ifEmpty { other.name }))
        .lastMessageContent(messages.lastOrNull()?.content)
        .numberUnseenMessages(messages.count { it.fromUserId != me.id && it.isSeen != true })
        .isSeen(messages.none { it.fromUserId != me.id && it.isSeen != true })
        .createdAt(messages.lastOrNull()?.createdAt ?: createdAt)
}

/** The conversation with its messages; opening it marks the messages sent to [me] seen. */
private fun Conversation.detail(me: User): ConversationMessagesViewModel {
    messages.filter { it.fromUserId != me.id }.forEach { it.isSeen = true }
    return ConversationMessagesViewModel().conversationId(id).messages(messages.toMutableList())
        .users(users.map { ConversationUserViewModel().userId(it.id).name(it.displayName.ifEmpty { it.name }) })
}

private fun StubServer.conversation(id: Long?, me: User): Conversation {
    val c = conversations.firstOrNull { it.id == id } ?: throw HttpError(404, "The conversation was not found.")
    if (me !in c.users) throw HttpError(403, "This conversation is not yours.")
    return c
}

/** A student may write only while the course allows private messages. */
private fun allowed(c: Course, me: User) {
    if (me.isStudent && c.model.enablePrivateMessages == false) throw HttpError(400, "Private messages are turned off for this course.")
}

fun StubServer.messageRoutes() {
    route("GET", "/api/Message/GetCurrentUserConversations") { r ->
        conversations.filter { r.me in it.users && it.messages.isNotEmpty() }.map { it.summary(r.me) }.sortedByDescending { it.createdAt }
    }
    route("GET", "/api/Message/GetConversationById") { r -> conversation(r.long("conversationId"), r.me).detail(r.me) }
    route("GET", "/api/Message/GetOrCreateConversation") { r ->
        val course = course(r.long("courseId"))
        val pair = listOf(user(r.q("userId1")), user(r.q("userId2")))
        if (r.me !in pair) throw HttpError(403, "You can only open your own conversations.")
        if (course.owner !in pair || pair.none { it in course.students }) throw HttpError(400, "A conversation is between a course's faculty member and one of its students.")
        allowed(course, r.me)
        (conversations.firstOrNull { it.course == course && it.users.toSet() == pair.toSet() }
            ?: Conversation(nextId(), course, pair).also { conversations.add(it) }).detail(r.me)
    }
    route("POST", "/api/Message/SendTextMessage") { r ->
        val m = r.body(SendMessageModel::class.java)
        val c = conversation(m.conversationId, r.me)
        if (m.message.isNullOrBlank()) throw HttpError(400, "The message is empty.")
        allowed(c.course, r.me)
        val msg = MessageViewModel().id(nextId()).content(m.message).fromUserId(r.me.id).isSeen(false)
            .createdAt(DateTime.now()).updatedAt(DateTime.now())
        c.messages.add(msg)
        activity(c.other(r.me), TypeEnum.PRIVATEMESSAGE, r.me, c.course, m.message) { it.conversationId(c.id) }
        msg
    }
    route("DELETE", "/api/Message/DeleteMessage") { r ->
        val id = r.long("messageId")
        val c = conversations.firstOrNull { c -> c.messages.any { it.id == id } } ?: throw HttpError(404, "The message was not found.")
        if (c.messages.first { it.id == id }.fromUserId != r.me.id) throw HttpError(403, "This message is not yours.")
        c.messages.removeAll { it.id == id }
        1
    }
    route("DELETE", "/api/Message/DeleteConversation") { r ->
        conversations.remove(conversation(r.long("conversationId"), r.me))
        null
    }
}
