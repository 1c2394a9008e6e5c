/*
 * Fills one card per broadcast comment with its timestamp, sender, mentioned user and body text.
 * The base adapter inflates the comment card layout for each row and calls convert with that row's
 * holder and item. The mention row is shown only when the comment carries a mentioned user id.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast.adapters

import android.view.View
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.BroadcastMessageCommentViewModel

class BroadcastCommentsRecyclerViewAdapter : BaseQuickAdapter<BroadcastMessageCommentViewModel, BaseViewHolder> {

    constructor(data: List<BroadcastMessageCommentViewModel>) : super(R.layout.card_view_broadcast_comment, data);
    override fun convert(helper: BaseViewHolder?, item: BroadcastMessageCommentViewModel?) {
        // A null item or a missing creation time leaves the timestamp text null instead of
        // throwing; otherwise the time is formatted as year-month-day and 24-hour
        // hour:minute:second.
        var createdAt : String? = if (item != null && item.createdAt != null) item!!.createdAt.toString("yyyy-MM-dd HH:mm:ss") else null
        helper?.setText(R.id.createdAtTextView, createdAt)
        helper?.setText(R.id.senderNameTextView, item?.userDisplayName)
        helper?.setText(R.id.mentionedUserNameTitleTextView, item?.mentionUserDisplayName)
        helper?.setText(R.id.broadcastCommentTextView, item?.body)
        val mentionLinearLayout = helper?.getView<LinearLayout>(R.id.mentionLinearLayout)
        var mentionId =  if (item != null) item.mentionUserId else null;
        // Both branches set visibility because rows are recycled, so without the VISIBLE branch a
        // row hidden for a comment with no mention would stay hidden for the next comment bound to
        // it.
        if(mentionId == null){
            mentionLinearLayout?.visibility = View.GONE
        }else{
            mentionLinearLayout?.visibility = View.VISIBLE
        }
    }
}
