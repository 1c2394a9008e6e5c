/*
 * Binds each MessageModel to a card_view_private_message row in a chat-style list.
 * BaseQuickAdapter calls convert with a recycled holder for each bound position. convert fills in
 * the date, sender and text, then lays the bubble out according to whether the current user sent
 * the message. Each branch sets the visibility, alignment, padding and background of the views it
 * touches, so a reused row never keeps the layout of the message it showed before. The check mark
 * only appears on the current user's own messages whose seen state is known.
 */
package com.valnoren.fastattendance.shared.books.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import dorlatro.MessageModel

class BooksPrivateThreadDetailRecyclerViewAdapter(data: MutableList<MessageModel>?) : BaseQuickAdapter<MessageModel, BaseViewHolder>(R.layout.card_view_private_message, data) {

    override fun convert(helper: BaseViewHolder?, item: MessageModel?) {


        val messageContainer: RelativeLayout? = helper?.getView(R.id.messageContainer)
        val bubbleLayout: LinearLayout? = helper?.getView(R.id.messageBuuble)

        val senderNameTextView: TextView? = helper?.getView(R.id.senderNameTextView)
        val contentTextView: TextView? = helper?.getView(R.id.contentTextView)

        val checkMarkTextView: TextView? = helper?.getView(R.id.checkMarkTextView)

        // The pattern gives the weekday and month as short names, then the day, the year and a
        // 24-hour time. A null item or sentDate leaves the date text null.
        val dateString: String? = item?.sentDate?.toString("EEE, d MMM yyyy HH:mm:ss")

        helper?.setText(R.id.dateTextView, dateString)

        senderNameTextView?.text = item?.sender

        contentTextView?.text = item?.content

        // The mark is hidden when isSeen is null or the message is not the current user's, since
        // isCurrentUser may be false or null. Otherwise it is shown, with one color when isSeen is
        // true and another when it is false.
        if (item?.isSeen == null || item.isCurrentUser != true) {
            checkMarkTextView?.visibility = View.GONE
        }
        else {
            checkMarkTextView?.visibility = View.VISIBLE
            // A visible mark must get its color on every bind, because a recycled row may still
            // carry the other color.
            if (item.isSeen == true) {
                checkMarkTextView?.setTextColor(Color.parseColor("#2148ef"))
            }
            else {
                checkMarkTextView?.setTextColor(Color.parseColor("#838385"))
            }
        }

        // Only an explicit true counts as a sent message; false and null take the received layout.
        // The 100 px of left padding keeps a sent bubble off the left edge.
        if (item?.isCurrentUser == true) {
            messageContainer?.setPadding(100, 0, 0, 0)
            // New params are built on every bind instead of adding a rule to the existing ones.
            // Otherwise a recycled row could end up with both ALIGN_PARENT_RIGHT and
            // ALIGN_PARENT_LEFT.
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            bubbleLayout?.layoutParams = params
            senderNameTextView?.visibility = View.GONE
            contentTextView?.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            bubbleLayout?.background = ContextCompat.getDrawable(mContext, R.drawable.sent_message_bubble)
        }
        else {
            // This mirrors the sent branch. The padding moves to the right, and the sender's name
            // is shown again after a sent row may have hidden it.
            messageContainer?.setPadding(0, 0, 100, 0);
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            bubbleLayout?.layoutParams = params
            senderNameTextView?.visibility = View.VISIBLE
            contentTextView?.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            bubbleLayout?.background = ContextCompat.getDrawable(mContext, R.drawable.received_message_bubble)
        }

    }
}
