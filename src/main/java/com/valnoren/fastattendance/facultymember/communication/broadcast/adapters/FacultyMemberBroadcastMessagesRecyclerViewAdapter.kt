/*
 * Fills one card per broadcast message with its title, text, course title and creation time. An
 * attachment icon is shown only when the message has a media URL.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast.adapters

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.BroadcastMessageViewModel

class FacultyMemberBroadcastMessagesRecyclerViewAdapter : BaseQuickAdapter<BroadcastMessageViewModel, BaseViewHolder> {

    constructor(data: List<BroadcastMessageViewModel>) : super(R.layout.card_view_facultymember_broadcast_message, data);

    override fun convert(helper: BaseViewHolder?, item: BroadcastMessageViewModel?) {
        var attachmentImageView = helper?. getView<ImageView>(R.id.attatchmentImageView);
        // Only the presence of the media URL is checked here; the URL itself is not loaded. Both
        // branches set visibility so that recycled rows do not keep the previous message's state.
        if(item?.mediaUrl == null){
            attachmentImageView?.visibility = View.GONE;
        }else {
            attachmentImageView?.visibility = View.VISIBLE;
        }
        helper?.setText(R.id.titleTextView, item?.title)
        helper?.setText(R.id.messageTextView, item?.message)
        helper?.setText(R.id.courseTitleTextView, item?.courseTitle)
        // A missing item or creation time gives a null timestamp text; otherwise the pattern
        // yields year-month-day and 24-hour hour:minute:second.
        var createdAt = if (item != null && item.createdAt != null) item?.createdAt!!.toString("yyyy-MM-dd HH:mm:ss") else null;
        helper?.setText(R.id.createdAtTextView, createdAt)
    }
}
