/*
 * Lists polls as cards showing their creation time, their description and an icon for whether the
 * poll is open.
 */
package com.valnoren.fastattendance.facultymember.poll.adapters

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.PollOutputModel

class PollsRecyclerViewAdapter(data: List<PollOutputModel>) :
    BaseQuickAdapter<PollOutputModel, BaseViewHolder>(R.layout.card_view_poll, data) {

    override fun convert(helper: BaseViewHolder?, item: PollOutputModel?) {

        // "HH" is the 24-hour clock, so 13:05:00 shows as 13:05:00.
        val dateText = item?.createdAt?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")
        // createdAt is turned into a date-time before formatting; a missing createdAt leaves the
        // date text null.
        helper?.setText(R.id.dateTextView, dateText)
        helper?.setText(R.id.descriptionTextView, item?.description)


        val lockImageView = helper?.getView<ImageView>(R.id.attatchmentImageView)
        // A null item or a null isOpen counts as closed and shows the locked icon; only isOpen
        // true shows the unlocked one.
        if (item?.isOpen ?: false) {
            lockImageView?.setImageResource(R.drawable.unlocked)
        } else {
            lockImageView?.setImageResource(R.drawable.locked)
        }


    }


}
