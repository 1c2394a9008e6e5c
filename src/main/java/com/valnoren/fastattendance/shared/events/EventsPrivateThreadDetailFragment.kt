/*
 * Shows one private message thread about an event and lets the current user send messages in it.
 * setUpUI wires the back, refresh, swipe and send controls, binds the adapter to EventManager's
 * messages list, and starts the first load. loadData picks between loading a known thread by id
 * and loading or creating one for the event. Both paths set threadId, choose the recipient through
 * setRecipient, ask EventManager for the messages, hand them to the adapter, then mark the
 * matching activity as seen. threadId, toUserId and fromUserName are filled by a load and read by
 * the send handler, so a send before any load finishes carries a null threadId and an empty
 * toUserId.
 */
package com.valnoren.fastattendance.shared.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.EventManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.events.adapters.EventsPrivateThreadDetailRecyclerViewAdapter

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.EventPrivateThreadMessageViewModel
import io.swagger.client.model.EventPrivateThreadViewModel
import io.swagger.client.model.EventViewModel
import io.swagger.client.model.SendEventPrivateMessageModel

class EventsPrivateThreadDetailFragment: BaseFragment() {

    var adapter: EventsPrivateThreadDetailRecyclerViewAdapter? = null
    /**
     * When set before the screen loads, loadData loads this thread by its id; when null, the
     * thread is found or created from event.
     */
    var privateThread: EventPrivateThreadViewModel? = null
    var event: EventViewModel? = null
    /**
     * Taken from each load result; it is sent with every message and used to look up the activity
     * in updateSeen.
     */
    var threadId: Long? = null
    /**
     * Holds the other participant's display name, which setRecipient picks and which is passed to
     * privateMessages.
     */
    var fromUserName: String = ""
    /**
     * The user id new messages are addressed to, chosen by setRecipient after each load.
     */
    var toUserId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return this.inflateRootView(R.layout.fragment_books_private_thread_detail, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        view?.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        // The adapter starts on the manager's current messages list; each successful load passes
        // it that list again through setNewData.
        adapter = EventsPrivateThreadDetailRecyclerViewAdapter(EventManager.getInstance(context!!.applicationContext).messages)
        view?.findViewById<RecyclerView>(R.id.messagesRecyclerView)?.adapter = adapter

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Filling from the bottom keeps the latest messages next to the input field.
        layoutManager.stackFromEnd = true
        view?.findViewById<RecyclerView>(R.id.messagesRecyclerView)?.layoutManager = layoutManager

        requireView().findViewById<ImageButton>(R.id.refreshButton)?.setOnClickListener { _ ->
            this.loadData()
        }

        val sendButton = requireView().findViewById<ImageButton>(R.id.sendButton)
        sendButton?.setOnClickListener { _ ->
            val oldMessagesCount =  adapter?.itemCount ?: 0

            // Continues unless the field is found and empty, so an empty field sends nothing.
            if (true != view?.findViewById<EditText>(R.id.inputEditText)?.text?.isEmpty()) {
                val sendMessage = SendEventPrivateMessageModel()
                sendMessage.threadId = this.threadId
                sendMessage.message = view?.findViewById<EditText>(R.id.inputEditText)?.text?.toString()
                sendMessage.toUserId = this.toUserId

                // Kept before the field is cleared so the text can be put back if sending fails.
                val message = sendMessage.message

                view?.findViewById<EditText>(R.id.inputEditText)?.text?.clear()

                EventManager.getInstance(context!!.applicationContext).sendPrivateMessage(sendMessage ) { data, error ->
                    // The screen may be gone by the time the answer comes.
                    if (context == null) return@sendPrivateMessage
                    if (error != null) {
                        showProgressHudErrorWithStatus(error)

                        // On failure the typed text returns to the field so the user can retry.
                        rootView?.findViewById<EditText>(R.id.inputEditText)?.setText(message)
                    }
                    // Runs whether the send failed or not, refreshing the same position a second
                    // time once the answer arrives.
                    this.adapter?.refreshNotifyItemChanged(oldMessagesCount)
                }

                this.adapter?.refreshNotifyItemChanged(oldMessagesCount)

                // Scrolls to the position where the new message was expected.
                view?.findViewById<RecyclerView>(R.id.messagesRecyclerView)?.smoothScrollToPosition(oldMessagesCount)
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            this.loadData()
        }

        // The spinner shown for the first load is turned off in the load callbacks, on success and
        // on error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        this.loadData()

    }

    /**
     * With a known thread it is loaded by id; otherwise the thread for this event is found or
     * created between the current user and the event's owner.
     */
    fun loadData() {
        if (privateThread != null)
            this.loadExistingThread()
        else
            this.loadOrCreate()
    }

    fun loadExistingThread() {
        // The title is set at once from the thread already held, then replaced by the title in the
        // server's answer.
        view?.findViewById<TextView>(R.id.titleTextView)?.text = privateThread?.event?.title

        // A thread with no id falls back to 0.
        EventManager.getInstance(context!!.applicationContext).loadPrivateThreadDetail(this.privateThread?.id ?: 0) { privateThreadDetail, error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPrivateThreadDetail

            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (error == null) {
                this.threadId = privateThreadDetail?.threadId
                rootView?.findViewById<TextView>(R.id.titleTextView)?.text = privateThreadDetail?.event?.title
                setRecipient(privateThreadDetail)

                // privateMessages is called with the other participant's name before the manager's
                // messages list is read into the adapter.
                EventManager.getInstance(context!!.applicationContext).privateMessages(this.fromUserName)

                adapter?.setNewData(EventManager.getInstance(context!!.applicationContext).messages)

                // update activity
                updateSeen()
            }
            else {
                this.showProgressHudErrorWithStatus(error)
            }

        }
    }

    fun loadOrCreate() {
        // On this path the title comes only from event and is not updated from the answer.
        view?.findViewById<TextView>(R.id.titleTextView)?.text = event?.title

        // Missing event or user values fall back to 0 and "".
        EventManager.getInstance(context!!.applicationContext).loadOrCreatePrivateThread(this.event?.id ?: 0,
            AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId ?: "",
            this.event?.userId ?: "") { privateThreadDetail, error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadOrCreatePrivateThread

            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (error == null) {
                this.threadId = privateThreadDetail?.threadId

                setRecipient(privateThreadDetail)

                EventManager.getInstance(context!!.applicationContext).privateMessages(this.fromUserName)

                adapter?.setNewData(EventManager.getInstance(context!!.applicationContext).messages)

                // update activity
                updateSeen()
            }
            else {
                this.showProgressHudErrorWithStatus(error)
            }

        }
    }

    /**
     * Messages go to whichever participant is not the current user: the event's owner, or for the
     * owner the thread's starter (a thread opened from the activity feed carries only its id, so
     * the starter is then the other one who wrote in it).
     */
    fun setRecipient(detail: EventPrivateThreadMessageViewModel?) {
        val me = AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId
        // Compares the event owner with the current user: if the user is "u1" and the owner "u2",
        // messages go to "u2" under the owner's display name.
        if (detail?.event?.userId != me) {
            this.toUserId = detail?.event?.userId ?: ""
            this.fromUserName = detail?.event?.userDisplayName ?: ""
        } else {
            // For the owner the recipient comes first from privateThread, then from the first
            // message written by someone else, and is empty if neither exists.
            this.toUserId = privateThread?.fromUserId ?: detail?.messages?.firstOrNull { it.fromUserId != me }?.fromUserId ?: ""
            // The display name comes only from privateThread, so it stays empty when the thread
            // was not passed in.
            this.fromUserName = privateThread?.fromUserDisplayName ?: ""
        }
    }

    /**
     * Runs after a load, which sets threadId on both paths. If no activity is found, nothing is
     * marked, and the update result is ignored.
     */
    fun updateSeen() {

        // update activity
        val activity = ActivitiesManager.getInstance(this.context!!.applicationContext).
            getActivity(this.threadId ?: 0, ActivityOutputModel.TypeEnum.EVENTSPRIVATEMESSAGE)

        // The activity is looked up by threadId, or 0 when no load has set it.
        if (activity != null) {
            ActivitiesManager.getInstance(this.context!!.applicationContext).updateSeenActivity(activity.id) { _ -> }
        }

    }


}
