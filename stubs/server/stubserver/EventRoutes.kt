// Stub server: events that users announce, with views and private threads with their owner (the work is PostRoutes.kt's).
package stubserver

import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.EventPrivateMessageViewModel
import io.swagger.client.model.EventPrivateThreadMessageViewModel
import io.swagger.client.model.EventPrivateThreadViewModel
import io.swagger.client.model.EventSearchResult
import io.swagger.client.model.EventViewModel

private fun shown(u: User) = u.displayName.ifEmpty { u.name }

val events = Board("Event", TypeEnum.EVENTSPRIVATEMESSAGE, { it.eventView() }, { l -> EventSearchResult().events(l.map { it.eventView() }) },
    { t -> EventPrivateThreadViewModel().id(t.id).event(t.item.eventView()).fromUserId(t.starter.id).fromUserDisplayName(shown(t.starter))
        .toUserId(t.item.owner.id).toUserDisplayName(shown(t.item.owner)).lastMessage(t.messages.lastOrNull()?.text)
        .createdAt(t.messages.lastOrNull()?.createdAt ?: t.createdAt) },
    { t -> EventPrivateThreadMessageViewModel().threadId(t.id).event(t.item.eventView()).messages(t.messages.map { it.eventView() }) },
    { it.eventView() })

private fun BoardItem.eventView() = EventViewModel().id(id).title(title).body(body).imageUrl(imageUrl).userId(owner.id)
    .userDisplayName(shown(owner)).numberOfViews(views).createdAt(createdAt)

private fun BoardMessage.eventView() = EventPrivateMessageViewModel().id(id).message(text).fromUserId(from.id).isSeen(seen).createdAt(createdAt)
