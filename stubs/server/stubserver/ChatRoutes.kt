// Stub server: a faculty member's chat groups, shared with the students of their courses, and their messages.
package stubserver

import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.ChatGroupViewModel
import io.swagger.client.model.ChatMessageResult
import io.swagger.client.model.ChatMessageViewModel
import io.swagger.client.model.CreateChatGroupModel
import io.swagger.client.model.CreateChatMessageModel
import io.swagger.client.model.UpdateChatGroupModel
import org.joda.time.DateTime

class ChatGroup(val model: ChatGroupViewModel, val owner: User) {
    val messages = mutableListOf<ChatMessageViewModel>()
    /** The owner and every student enrolled in one of the owner's courses. */
    fun members(): List<User> = (listOf(owner) + StubServer.courses.filter { it.owner == owner }.flatMap { it.students }).distinct()
}

val chatGroups = mutableListOf<ChatGroup>()

private fun StubServer.group(id: Long?, me: User, owned: Boolean = false): ChatGroup {
    val g = chatGroups.firstOrNull { it.model.id == id } ?: throw HttpError(404, "The chat group was not found.")
    if (if (owned) g.owner != me else me !in g.members()) throw HttpError(403, "This chat group is not yours.")
    return g
}

private fun groupName(name: String?): String = name?.trim()?.ifEmpty { null } ?: throw HttpError(400, "The group name is required.")

fun StubServer.chatRoutes() {
    route("GET", "/api/Chat/GetCurrentUserGroups") { r -> chatGroups.filter { r.me in it.members() }.map { it.model }.sortedByDescending { it.id } }
    route("POST", "/api/Chat/CreateChatGroup") { r ->
        if (r.me.isStudent) throw HttpError(403, "Only faculty members create chat groups.")
        val m = r.body(CreateChatGroupModel::class.java)
        chatGroups.add(ChatGroup(ChatGroupViewModel().id(nextId()).name(groupName(m.name)).createdAt(DateTime.now()), r.me))
        null
    }
    route("PUT", "/api/Chat/UpdateGroup") { r ->
        val m = r.body(UpdateChatGroupModel::class.java)
        group(m.groupId, r.me, owned = true).model.name = groupName(m.name)
        null
    }
    route("DELETE", "/api/Chat/DeleteChatGroup") { r ->
        chatGroups.remove(group(r.long("groupId"), r.me, owned = true))
        null
    }
    route("GET", "/api/Chat/GetGroupMessages") { r ->
        val g = group(r.long("groupId"), r.me)
        val maxId = r.q("maxId")?.toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val size = r.q("pageSize")?.toIntOrNull()?.coerceAtLeast(1) ?: 50
        val older = g.messages.filter { it.id < maxId }.sortedByDescending { it.id }
        val page = older.take(size)
        ChatMessageResult().messages(page).nextMaxId(if (older.size > size) page.last().id else null)
    }
    route("POST", "/api/Chat/SendGroupMessage") { r ->
        val m = r.body(CreateChatMessageModel::class.java)
        val g = group(m.groupId, r.me)
        if (m.message.isNullOrBlank()) throw HttpError(400, "The message is empty.")
        val msg = ChatMessageViewModel().id(nextId()).message(m.message).userId(r.me.id)
            .userDisplayName(r.me.displayName.ifEmpty { r.me.name }).createdAt(DateTime.now())
        g.messages.add(msg)
        g.members().forEach { activity(it, TypeEnum.CHATMESSAGE, r.me, null, m.message) }
        msg
    }
    route("DELETE", "/api/Chat/DeleteChatMessage") { r ->
        val id = r.long("messageId")
        val g = chatGroups.firstOrNull { g -> g.messages.any { it.id == id } } ?: throw HttpError(404, "The message was not found.")
        if (g.owner != r.me && g.messages.first { it.id == id }.userId != r.me.id) throw HttpError(403, "This message is not yours.")
        g.messages.removeAll { it.id == id }
        null
    }
}
