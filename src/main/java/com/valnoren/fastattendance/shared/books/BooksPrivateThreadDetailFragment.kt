/*
 * Shows one private conversation about a book and lets the user read, refresh and send messages in
 * it. setUpUI wires the back, refresh, send and swipe controls, then starts the first load.
 * loadData picks loadExistingThread when privateThread is set, else loadOrCreate from the book.
 * Each load callback sets threadId, toUserId and fromUserName, calls PostManager.privateMessages
 * with that name, gives the adapter PostManager's message list and marks the thread's activity
 * seen. Sending reads threadId and toUserId, so a send before any load succeeds carries null and
 * an empty string.
 */
package com.valnoren.fastattendance.shared.books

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
import com.valnoren.fastattendance.managers.PostManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.books.adapters.BooksPrivateThreadDetailRecyclerViewAdapter

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.PostViewModel
import io.swagger.client.model.PrivateThreadViewModel
import io.swagger.client.model.SendPrivateMessageModel

import dorlatro.MessageModel

class BooksPrivateThreadDetailFragment: BaseFragment() {

    var book: PostViewModel? = null
    /**
     * Decides the load path: when set, it wins over book.
     */
    var privateThread: PrivateThreadViewModel? = null
    var adapter: BooksPrivateThreadDetailRecyclerViewAdapter? = null
    /**
     * Starts empty and is filled by whichever load succeeds; this name is passed to
     * PostManager.privateMessages.
     */
    var fromUserName = ""
    /**
     * Starts empty and is filled by a successful load; every outgoing message is addressed to it.
     */
    var toUserId = ""
    /**
     * Comes from the last successful load's output, not from privateThread.id; updateSeen uses 0
     * while it is null.
     */
    var threadId: Long? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_books_private_thread_detail, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragmentNavigation?.popFragment()
            }

        })

        // The adapter starts from the message list held by PostManager.
        adapter = BooksPrivateThreadDetailRecyclerViewAdapter(PostManager.getInstance(context!!.applicationContext).messages)
        requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView)?.adapter = adapter

        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Fills the list from the bottom, so the latest messages sit next to the input.
        linearLayoutManager.stackFromEnd = true
        requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView)?.layoutManager = linearLayoutManager

        requireView().findViewById<ImageButton>(R.id.refreshButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadData()
            }

        })

        requireView().findViewById<ImageButton>(R.id.sendButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Captured before sending, so both refreshes below and the scroll use the item
                // count from before this message; with 5 messages shown, messageCount is 5.
                val messageCount = adapter?.itemCount ?: 0
                // Only a zero-length text counts as empty, so text made only of spaces is still
                // sent.
                val isEmpty = requireView().findViewById<EditText>(R.id.inputEditText)?.text?.isEmpty() ?: false
                if (!isEmpty) {
                    val sendPrivateMessageModel = SendPrivateMessageModel()
                    sendPrivateMessageModel.threadId = threadId
                    sendPrivateMessageModel.message = requireView().findViewById<EditText>(R.id.inputEditText)?.text?.toString()
                    sendPrivateMessageModel.toUserId = toUserId
                    val msg = sendPrivateMessageModel.message
                    // The text is cleared before the request, after being kept in msg so that a
                    // failure can restore it.
                    requireView().findViewById<EditText>(R.id.inputEditText)?.text?.clear()
                    PostManager.getInstance(context!!.applicationContext).sendPrivateMessage(sendPrivateMessageModel) { output, error ->
                        // The screen may be gone by the time the answer comes.
                        if (context == null) return@sendPrivateMessage
                        if (error != null) {
                            showProgressHudErrorWithStatus(error)
                            // Put the unsent text back so the user can retry
                            rootView!!.findViewById<EditText>(R.id.inputEditText)?.setText(msg)
                        }
                        // Runs on every reply, after both success and error.
                        adapter?.refreshNotifyItemChanged(messageCount)
                    }
                    // Runs as soon as the request is made, without waiting for the reply.
                    adapter?.refreshNotifyItemChanged(messageCount)
                    // Scrolls to one past the last old item: with five messages at 0 to 4, to
                    // position 5.
                    requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView)?.smoothScrollToPosition(messageCount)
                }
            }

        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }

        })
        // Shows the spinner for the first load; each load callback hides it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    fun loadData() {
        if (privateThread != null) {
            loadExistingThread()
        } else {
            loadOrCreate()
        }
    }

    fun loadExistingThread() {
        requireView().findViewById<TextView>(R.id.titleTextView)?.setText(privateThread?.post?.title)
        // Through loadData privateThread is set here; called directly without one, thread 0 is
        // asked for.
        PostManager.getInstance(context!!.applicationContext).loadPrivateThreadDetail(privateThread?.id ?: 0L) { output, error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPrivateThreadDetail
            // Hidden before the error check, so a failure also stops the spinner.
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (error == null) {
                threadId = output?.threadId
                rootView!!.findViewById<TextView>(R.id.titleTextView)?.setText(output?.post?.title)
                // Messages go to whichever participant is not the current user
                val me = AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId
                val startedByOther = privateThread?.fromUserId != me
                // True when the thread was started by the other user, who then becomes the
                // recipient, and for a thread opened from the activity feed, which carries only its
                // id: the recipient is then the other one who wrote in it, else the book's owner.
                if (startedByOther) {
                    // Fallback order for a thread that carries only its id: with messages from me
                    // and from user B, B is chosen; with only my messages, the post's owner; with
                    // no post, an empty string.
                    toUserId = privateThread?.fromUserId ?: output?.messages?.firstOrNull { it.fromUserId != me }?.fromUserId ?: output?.post?.userId ?: ""
                    // The owner's display name is used only when that owner is the chosen
                    // recipient; otherwise the name stays empty.
                    fromUserName = privateThread?.fromUserDisplayName ?: (if (toUserId == output?.post?.userId) output?.post?.userDisplayName else null) ?: ""
                } else {
                    toUserId = privateThread?.toUserId ?: ""
                    fromUserName = privateThread?.toUserDisplayName ?: ""
                }
                // The adapter reads PostManager.messages only after this call is made with the
                // name just chosen.
                PostManager.getInstance(context!!.applicationContext).privateMessages(fromUserName)
                adapter?.setNewData(PostManager.getInstance(context!!.applicationContext).messages as MutableList<MessageModel>)
                updateSeen()
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    fun loadOrCreate() {
        requireView().findViewById<TextView>(R.id.titleTextView)?.setText(book?.title)
        // Arguments are the book id, the current user and the book's owner; each falls back to 0
        // or "" when missing.
        PostManager.getInstance(context!!.applicationContext).loadOrCreatePrivateThread(book?.id ?: 0L, AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId ?: "", book?.userId ?: "") { output, error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadOrCreatePrivateThread
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (error == null) {
                threadId = output?.threadId
                // On this path the other party is the book's owner, so the name and the id both
                // come from output.post.
                fromUserName = output?.post?.userDisplayName ?: ""
                toUserId = output?.post?.userId ?: ""
                PostManager.getInstance(context!!.applicationContext).privateMessages(fromUserName)
                adapter?.setNewData(PostManager.getInstance(context!!.applicationContext).messages as MutableList<MessageModel>)
                updateSeen()

            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    /**
     * Looks up the private-message activity keyed by threadId; when none is found, nothing is
     * sent, and the update's callback ignores its result.
     */
    fun updateSeen() {
        // Runs after a load, which sets threadId on both paths.
        val activity = ActivitiesManager.getInstance(context!!.applicationContext).getActivity(threadId ?: 0L, ActivityOutputModel.TypeEnum.BOOKSPRIVATEMESSAGE)
        if (activity != null) {
            ActivitiesManager.getInstance(context!!.applicationContext).updateSeenActivity(activity.id) { }
        }
    }
}
