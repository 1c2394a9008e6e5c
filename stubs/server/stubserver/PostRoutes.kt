// Stub server: books (posts) that users offer, with views and private threads between a book's owner and others;
// events (EventRoutes.kt) do the same work through their own models.
package stubserver

import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.DateWrapper
import io.swagger.client.model.PostBindingModel
import io.swagger.client.model.PostSearchCrieteria
import io.swagger.client.model.PostSearchResult
import io.swagger.client.model.PostViewModel
import io.swagger.client.model.PrivateMessageViewModel
import io.swagger.client.model.PrivateThreadMessageViewModel
import io.swagger.client.model.PrivateThreadViewModel
import io.swagger.client.model.SendPrivateMessageModel
import io.swagger.client.model.UnseenWrapper
import org.joda.time.DateTime

class BoardItem(val id: Long, val title: String, val body: String, val imageUrl: String?, val owner: User) {
    val createdAt: DateTime = DateTime.now()
    var views = 0
}

class BoardMessage(val id: Long, val from: User, val text: String) {
    val createdAt: DateTime = DateTime.now()
    var seen = false
}

/** A private thread about [item] between its owner and [starter]. */
class BoardThread(val id: Long, val item: BoardItem, val starter: User) {
    val createdAt: DateTime = DateTime.now()
    val messages = mutableListOf<BoardMessage>()
    fun other(u: User) = if (u == starter) item.owner else starter
}

/** The items and threads of one tag ("Post" or "Event"), and how its API models are made from them. */
class Board(val tag: String, val type: TypeEnum, val view: (BoardItem) -> Any, val result: (List<BoardItem>) -> Any,
            val threadView: (BoardThread) -> Any, val detail: (BoardThread) -> Any, val messageView: (BoardMessage) -> Any) {
    val items = mutableListOf<BoardItem>()
    val threads = mutableListOf<BoardThread>()
}

private fun shown(u: User) = u.displayName.ifEmpty { u.name }

val books = Board("Post", TypeEnum.BOOKSPRIVATEMESSAGE, { it.postView() }, { l -> PostSearchResult().posts(l.map { it.postView() }) },
    { t -> PrivateThreadViewModel().id(t.id).post(t.item.postView()).fromUserId(t.starter.id).fromUserDisplayName(shown(t.starter))
        .toUserId(t.item.owner.id).toUserDisplayName(shown(t.item.owner)).lastMessage(t.messages.lastOrNull()?.text)
        .createdAt(t.messages.lastOrNull()?.createdAt ?: t.createdAt) },
    { t -> PrivateThreadMessageViewModel().threadId(t.id).post(t.item.postView()).messages(t.messages.map { it.postView() }) },
    { it.postView() })

private fun BoardItem.postView() = PostViewModel().id(id).title(title).body(body).imageUrl(imageUrl).userId(owner.id)
    .userDisplayName(shown(owner)).numberOfViews(views).createdAt(createdAt)

private fun BoardMessage.postView() = PrivateMessageViewModel().id(id).message(text).fromUserId(from.id).isSeen(seen).createdAt(createdAt)

private fun Board.find(id: Long?) = items.firstOrNull { it.id == id } ?: throw HttpError(404, "No ${tag.lowercase()} has the id $id.")

private fun Board.threadOf(id: Long?, me: User): BoardThread {
    val t = threads.firstOrNull { it.id == id } ?: throw HttpError(404, "The thread was not found.")
    if (me != t.starter && me != t.item.owner) throw HttpError(403, "This thread is not yours.")
    return t
}

private fun Board.add(title: String?, body: String?, me: User, image: () -> String?): Any {
    if (title.isNullOrBlank()) throw HttpError(400, "The title is required.")
    if (body.isNullOrBlank()) throw HttpError(400, "The description is required.")
    return view(BoardItem(StubServer.nextId(), title, body, image(), me).also { items.add(it) })
}

/** Items sorted as "field-direction" asks (createdAt, title or numberOfViews; asc or desc), one page of them. */
private fun Board.search(c: PostSearchCrieteria): Any {
    val (field, direction) = (c.sortBy ?: "createdAt-desc").split('-').let { it[0] to it.getOrElse(1) { "asc" } }
    val sorted = when (field.lowercase()) {
        "createdat" -> items.sortedBy { it.id }
        "title" -> items.sortedBy { it.title.lowercase() }
        "numberofviews" -> items.sortedBy { it.views }
        else -> throw HttpError(400, "Unknown sort field $field")
    }.let { if (direction.equals("desc", true)) it.reversed() else it }
    val size = (c.pageSize ?: 20).coerceAtLeast(1)
    return result(sorted.drop(((c.pageNumber ?: 1).coerceAtLeast(1) - 1) * size).take(size))
}

private fun StubServer.getOrCreate(b: Board, r: Request, idParam: String): Any {
    val item = b.find(r.long(idParam))
    val pair = listOf(user(r.q("userId1")), user(r.q("userId2")))
    if (r.me !in pair) throw HttpError(403, "You can only open your own threads.")
    val starter = pair.firstOrNull { it != item.owner }
    if (item.owner !in pair || starter == null) throw HttpError(400, "A thread is between the owner and someone else.")
    val t = b.threads.firstOrNull { it.item == item && it.starter == starter } ?: BoardThread(nextId(), item, starter).also { b.threads.add(it) }
    return b.detail(t)
}

private fun StubServer.send(b: Board, m: SendPrivateMessageModel, me: User): Any {
    val t = b.threadOf(m.threadId, me)
    if (m.message.isNullOrBlank()) throw HttpError(400, "The message is empty.")
    val to = t.other(me)
    if (m.toUserId != to.id) throw HttpError(400, "The message must go to the other person of the thread.")
    val msg = BoardMessage(nextId(), me, m.message).also { t.messages.add(it) }
    activity(to, b.type, me, null, m.message) { it.postPrivateThreadId(t.id) }
    return b.messageView(msg)
}

/** The operations of [b] under /api/<tag>/: [plural] names the unseen count, [searchName] the search, [idParam] the item of a thread. */
fun StubServer.boardRoutes(b: Board, plural: String, searchName: String, idParam: String) {
    val p = "/api/${b.tag}"
    route("POST", "$p/GetUnseenNew$plural") { r ->
        val since = r.body(DateWrapper::class.java).lastSeen ?: DateTime(0)
        UnseenWrapper().numberOfUnseen(b.items.count { it.owner != r.me && it.createdAt.isAfter(since) })
    }
    route("POST", "$p/$searchName") { r -> r.me; b.search(r.body(PostSearchCrieteria::class.java)) }
    route("GET", "$p/Get${b.tag}ById") { r -> r.me; b.view(b.find(r.long("id")).also { it.views++ }) }
    route("POST", "$p/Add${b.tag}") { r -> r.body(PostBindingModel::class.java).let { b.add(it.title, it.body, r.me) { null } } }
    route("POST", "$p/Upload${b.tag}") { r ->
        fun field(name: String) = r.parts.firstOrNull { it.name == name && it.fileName == null }?.text
        b.add(field("title"), field("body"), r.me) { store(r.file()) }
    }
    route("GET", "$p/GetCurrentUserPrivateThreads") { r ->
        b.threads.filter { (r.me == it.starter || r.me == it.item.owner) && it.messages.isNotEmpty() }
            .sortedByDescending { it.messages.last().id }.map { b.threadView(it) }
    }
    route("GET", "$p/GetOrCreatePrivateThread") { r -> getOrCreate(b, r, idParam) }
    route("GET", "$p/GetPrivateThreadById") { r ->
        val t = b.threadOf(r.long("threadId"), r.me)
        t.messages.filter { it.from != r.me }.forEach { it.seen = true }
        b.detail(t)
    }
    route("POST", "$p/SendPrivateMessage") { r -> send(b, r.body(SendPrivateMessageModel::class.java), r.me) }
}
