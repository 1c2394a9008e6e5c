/*
 * Binds each MessageModel into a chat bubble. Messages from the current user sit on the right in
 * the sent-bubble style, with no sender name. Everyone else's sit on the left and show the sender.
 * Both branches set padding, alignment, visibility and background on every bind. This is because
 * recycled view holders keep whatever state the previous message gave them.
 */
package com.valnoren.fastattendance.shared.events.adapters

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

class EventsPrivateThreadDetailRecyclerViewAdapter(data: MutableList<MessageModel>?) : BaseQuickAdapter<MessageModel, BaseViewHolder>(R.layout.card_view_private_message, data) {
    override fun convert(helper: BaseViewHolder?, item: MessageModel?) {
        val messageContainer = helper?.getView<RelativeLayout>(R.id.messageContainer)
        val messageBubbleLayout = helper?.getView<LinearLayout>(R.id.messageBuuble)
        val senderTextView = helper?.getView<TextView>(R.id.senderNameTextView)
        val bodyTextView = helper?.getView<TextView>(R.id.bodyTextView)
        val seenSymbol = helper?.getView<TextView>(R.id.checkMarkTextView)

        // The pattern gives the weekday, day of month, short month name, year and a 24-hour time.
        // A null item or date leaves the text null.
        val sentDate = item?.sentDate?.toString("EEE, d MMM yyyy HH:mm:ss")
        helper?.setText(R.id.sentDateTextView, sentDate)
        senderTextView?.text = item?.sender
        bodyTextView?.text = item?.content
        // A missing flag is treated as someone else's message.
        val isCurrentUser = item?.isCurrentUser ?: false

        // The seen mark is only shown on the current user's own messages
        if (item?.isSeen != null && isCurrentUser) {
            seenSymbol?.visibility = View.VISIBLE
            // One color marks a message as seen and another as not yet seen.
            item?.isSeen?.let { seen ->
                if (seen) {
                    seenSymbol?.setTextColor(Color.parseColor("#2148ef"))
                } else {
                    seenSymbol?.setTextColor(Color.parseColor("#838385"))
                }
            }
        } else {
            // Hidden when the seen state is unknown or the message is not the user's own. GONE
            // also removes the space the mark would take.
            seenSymbol?.visibility = View.GONE
        }
        if (isCurrentUser) {
            // 100 pixels of left padding keeps the user's own bubbles away from the left edge. The
            // other branch mirrors this on the right.
            messageContainer?.setPadding(100, 0, 0, 0)
            // New LayoutParams are built on each bind, so an ALIGN_PARENT_LEFT rule from a
            // recycled view cannot linger beside the right rule.
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            messageBubbleLayout?.layoutParams = params
            // The sender name is hidden, since the user's own messages need no name.
            senderTextView?.visibility = View.GONE
            bodyTextView?.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            messageBubbleLayout?.background = ContextCompat.getDrawable(mContext, R.drawable.sent_message_bubble)
        } else {
            messageContainer?.setPadding(0, 0, 100, 0)
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            messageBubbleLayout?.layoutParams = params
            senderTextView?.visibility = View.VISIBLE
            bodyTextView?.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            messageBubbleLayout?.background = ContextCompat.getDrawable(mContext, R.drawable.received_message_bubble)
        }
    }
}
