/*
 * Renders chat messages as bubbles laid out by whether the current user sent them. Sent messages
 * sit on the right with end-aligned text, no sender name and the sent bubble background. Received
 * ones sit on the left, show the sender and use the received background. A check mark appears only
 * on the current user's own messages whose seen state is known, and its color depends on that
 * state.
 */
package com.valnoren.fastattendance.student.communication.privatemessages.adapters

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import dorlatro.MessageModel

class StudentPrivateMessageRecyclerViewAdapter(data: MutableList<MessageModel>?) : BaseQuickAdapter<MessageModel, BaseViewHolder>(R.layout.card_view_private_message, data) {

    override fun convert(helper: BaseViewHolder?, item: MessageModel?) {
        val layout = helper?.getView<RelativeLayout>(R.id.messageContainer)
        val messageBubble = helper?.getView<LinearLayout>(R.id.messageBuuble)
        val senderTextView = helper?.getView<TextView>(R.id.senderNameTextView)
        val contentTextView = helper?.getView<TextView>(R.id.messageContentTextView)
        val checkMarkTextView = helper?.getView<TextView>(R.id.checkMarkTextView)
        // The pattern gives day of week, day, short month, year and 24-hour time with seconds; a
        // null item or date leaves null text.
        val dateString = item?.sentDate?.toString("EEE, d MMM yyyy HH:mm:ss")

        helper?.setText(R.id.sentDateTextView, dateString)

        senderTextView?.text = item?.sender
        contentTextView?.text = item?.content

        // The check mark needs a non-null item, a known seen flag and a message from the current
        // user; otherwise it is hidden, which includes every received message.
        if (item != null && item.isSeen != null && item.isCurrentUser == true) {
            checkMarkTextView?.visibility = View.VISIBLE
            if (item.isSeen == true) {
                checkMarkTextView?.setTextColor(Color.parseColor("#2148ef"))
            } else {
                checkMarkTextView?.setTextColor(Color.parseColor("#838385"))
            }
        } else {
            checkMarkTextView?.visibility = View.GONE
        }

        if (item?.isCurrentUser == true) {
            // Setting View padding in pixels, 100 on the left keeps own messages off the left
            // edge; the received branch mirrors this on the right.
            layout?.setPadding(100, 0, 0, 0)

            //Set message aligning
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

            messageBubble?.layoutParams = params

            senderTextView?.visibility = View.GONE
            contentTextView?.textAlignment = View.TEXT_ALIGNMENT_TEXT_END

            //Set message bubble background
            messageBubble?.background = ContextCompat.getDrawable(this.mContext, R.drawable.sent_message_bubble)

        } else {
            layout?.setPadding(0, 0, 100, 0)

            //Set message aligning
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

            messageBubble?.layoutParams = params

            senderTextView?.visibility = View.VISIBLE
            contentTextView?.textAlignment = View.TEXT_ALIGNMENT_TEXT_START

            //Set message bubble background
            messageBubble?.background = ContextCompat.getDrawable(this.mContext, R.drawable.received_message_bubble)
        }
    }


}
