/*
 * Lists poll options, each with its vote share as a whole percent and a progress bar, scaled by
 * the totalCount the caller stores on the adapter.
 */
package com.valnoren.fastattendance.facultymember.poll.adapters

import android.widget.ProgressBar

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.PollOptionOutputModel

class FacultyMemberPollOptionRecyclerViewAdapter(data: List<PollOptionOutputModel>) :
    BaseQuickAdapter<PollOptionOutputModel, BaseViewHolder>(R.layout.card_view_facultymember_poll_option, data) {

    var totalCount: Long = 0;

    override fun convert(helper: BaseViewHolder?, item: PollOptionOutputModel?) {
        // totalCount must be set before binding. For example, count 3 of total 8 gives 37.5, which
        // toInt truncates to 37, shown as "37%" and as bar progress 37.
        val pollPercentage = 100.0 * (item?.count ?: 0) / totalCount
        helper?.setText(R.id.optionTextView, item?.text)
        helper?.setText(R.id.votePercentageTextView, pollPercentage.toInt().toString() + "%")
        helper?.getView<ProgressBar>(R.id.voteProgressView)?.progress = pollPercentage.toInt()
    }


}
