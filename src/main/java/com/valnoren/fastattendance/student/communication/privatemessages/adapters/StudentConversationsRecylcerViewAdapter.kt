/*
 * Binds each conversation summary to a card showing course title, sender name and last message
 * text, with a badge for unseen messages.
 */
package com.valnoren.fastattendance.student.communication.privatemessages.adapters

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.ConversationViewModel

class StudentConversationsRecylcerViewAdapter(data : List<ConversationViewModel>?) : BaseQuickAdapter<ConversationViewModel, BaseViewHolder>(R.layout.card_view_facultymember_conversation, data){

    override fun convert(helper: BaseViewHolder?, item: ConversationViewModel?) {
        helper?.setText(R.id.courseCodeTextView, item?.course?.title)
        helper?.setText(R.id.senderNameTextView, item?.fromUser?.name)
        helper?.setText(R.id.messageContentTextView, item?.lastMessageContent)

        val badge = helper?.getView<TextView>(R.id.badgeTextView)
        // A null unseen count counts as 0, so the badge is hidden instead of showing an empty
        // value.
        val count = item?.numberUnseenMessages ?: 0

        badge?.text = count.toString()

        // Both branches set visibility because a recycled card keeps whatever state the previous
        // item left it in.
        if(count > 0) {
            badge?.visibility = View.VISIBLE
        }else{
            badge?.visibility = View.GONE
        }
    }
}
