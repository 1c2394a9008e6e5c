/*
 * Binds each PostViewModel to a card_view_book row with its title, author, view count and creation
 * date. A null field leaves its text null.
 */
package com.valnoren.fastattendance.shared.books.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.PostViewModel

/**
 * The cast lets a list typed as any PostViewModel subtype be handed to the base adapter.
 */
class BooksRecyclerViewAdapter(data: MutableList<out PostViewModel>?) : BaseQuickAdapter<PostViewModel, BaseViewHolder>(R.layout.card_view_book, data as MutableList<PostViewModel>?) {

    override fun convert(helper: BaseViewHolder?, item: PostViewModel?) {

        helper?.setText(R.id.titleTextView, item?.title)

        helper?.setText(R.id.userDisplayNameTextView, item?.userDisplayName)

        // The safe call keeps a null count as null text instead of the word "null".
        helper?.setText(R.id.numberOfViewsTextView, item?.numberOfViews?.toString())

        // Only the date is shown, with no time of day.
        val dateString: String? = item?.createdAt?.toString("yyyy-MM-dd")

        helper?.setText(R.id.dateTextView, dateString)
    }
}
