/*
 * Fills a thread card with the other user's display name, the last message and the thread's
 * creation time. Any missing item or field leaves that text null.
 */
package com.valnoren.fastattendance.shared.events.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.EventPrivateThreadViewModel

class EventsPrivateThreadsRecyclerViewAdapter(data: List<EventPrivateThreadViewModel>?) : BaseQuickAdapter<EventPrivateThreadViewModel, BaseViewHolder>(R.layout.card_view_book_thread, data) {

    override fun convert(helper: BaseViewHolder?, item: EventPrivateThreadViewModel?) {

        // "HH" is the 24-hour clock, so 14:05 shows as 14:05.
        val createdDate = item?.createdAt?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")

        // fromUserDisplayName is shown as the sender, so each row names the other side of the
        // thread.
        helper?.setText(R.id.senderTextView, item?.fromUserDisplayName)
        helper?.setText(R.id.bodyTextView, item?.lastMessage)
        helper?.setText(R.id.sentDateTextView, createdDate)
    }

}
