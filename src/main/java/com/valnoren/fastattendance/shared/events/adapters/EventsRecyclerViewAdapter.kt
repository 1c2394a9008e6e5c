/*
 * Fills an event card with the title, the author's display name, the view count and the creation
 * day. A null item or field leaves that text null.
 */
package com.valnoren.fastattendance.shared.events.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.EventViewModel

class EventsRecyclerViewAdapter(data: List<EventViewModel>?) : BaseQuickAdapter<EventViewModel, BaseViewHolder>(R.layout.card_view_book, data) {

    override fun convert(helper: BaseViewHolder?, item: EventViewModel?) {
        helper?.setText(R.id.contentTextView, item?.title)
        helper?.setText(R.id.senderTextView, item?.userDisplayName)
        // The count is turned into a string so that setText takes the text overload, not the one
        // that reads an Int as a string resource id.
        helper?.setText(R.id.statistics, item?.numberOfViews?.toString())
        // Only the day is shown here, with no time of day.
        val sentDate = item?.createdAt?.toString("yyyy-MM-dd")
        helper?.setText(R.id.favouriteDateTextView, sentDate)
    }

}
