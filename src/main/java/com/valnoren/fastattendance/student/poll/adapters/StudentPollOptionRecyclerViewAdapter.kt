/*
 * Binds each poll option to a card with its text, a selected or unselected icon, and, when results
 * may be shown, its share of the votes as a percentage and a progress bar. The caller sets poll
 * and totalCount, and they are read on every bind. Results show when the poll always shows results
 * or is closed. A null poll or null flags fall to the hidden branch.
 */
package com.valnoren.fastattendance.student.poll.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.PollOptionOutputModel
import io.swagger.client.model.PollOutputModel

class StudentPollOptionRecyclerViewAdapter(data: List<PollOptionOutputModel>):
        BaseQuickAdapter<PollOptionOutputModel, BaseViewHolder>(R.layout.card_view_student_poll_option, data)
{
    /**
     * This is the denominator for each option's share: a count of 3 against a totalCount of 8
     * gives 37.5, shown as "37%" with progress 37.
     */
    var totalCount: Long = 0
    var poll: PollOutputModel? = null

    override fun convert(helper: BaseViewHolder?, item: PollOptionOutputModel?) {

        helper?.setText(R.id.optionTextTextView, item?.text)

        val selectionImageView = helper?.getView<ImageView>(R.id.selectionImageView)
        if (item?.isSelected == true) {
            selectionImageView?.setImageResource(R.drawable.selected)
        } else {
            selectionImageView?.setImageResource(R.drawable.unselected)
        }

        val votePercentageTextView = helper?.getView<TextView>(R.id.votePercentageTextView)
        val voteProgressView = helper?.getView<ProgressBar>(R.id.voteProgressView)

        if (poll?.allwaysShowResults == true || poll?.isOpen == false) {
            // A null count is taken as 0, and toInt truncates rather than rounds.
            val percentage = 100.0 * (item?.count ?: 0) / totalCount
            helper?.setText(R.id.votePercentageTextView, percentage.toInt().toString() + "%")
            voteProgressView?.progress = percentage.toInt()
            votePercentageTextView?.visibility = View.VISIBLE
            voteProgressView?.visibility = View.VISIBLE
        }
        else {
            helper?.setText(R.id.votePercentageTextView, "")
            // INVISIBLE keeps the views' space, so the card has the same height whether results
            // show or not.
            votePercentageTextView?.visibility = View.INVISIBLE
            voteProgressView?.visibility = View.INVISIBLE
        }

    }


}
