/*
 * Binds each PrivateThreadViewModel to a card_view_book_thread row, showing the display name, the
 * last message and the creation time. A null field leaves its text null.
 */
package com.valnoren.fastattendance.shared.books.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.PrivateThreadViewModel

/**
 * The constructor accepts a list of any PrivateThreadViewModel subtype, and the cast lets that
 * list be passed to the base class as its element type.
 */
class BooksPrivateThreadsRecyclerViewAdapter(data: MutableList<out PrivateThreadViewModel>?) : BaseQuickAdapter<PrivateThreadViewModel, BaseViewHolder>(R.layout.card_view_book_thread, data as MutableList<PrivateThreadViewModel>?) {

    override fun convert(helper: BaseViewHolder?, item: PrivateThreadViewModel?) {

        // "HH" is the 24-hour field, so 14:05 prints as 14:05.
        val dateString: String? = item?.createdAt?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")

        helper?.setText(R.id.userDisplayNameTextView, item?.fromUserDisplayName)

        helper?.setText(R.id.contentTextView, item?.lastMessage)

        helper?.setText(R.id.dateTextView, dateString)
    }

}
