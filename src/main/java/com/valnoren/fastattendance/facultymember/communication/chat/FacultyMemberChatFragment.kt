/*
 * Shows one chat group's messages and lets the user send new ones and delete their own.
 * ChatManager's shared messages list is the only source for the list: every load, send and delete
 * ends by passing manager.messages to the adapter's setNewData, or by showing the error in the
 * progress HUD. setUpUI wires the buttons, swipe refresh, list and long-press delete, then starts
 * the first load from the start. chatGroup must be set before the view is set up, because its name
 * titles the screen and its id selects the messages.
 */
package com.valnoren.fastattendance.facultymember.communication.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.ChatManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.communication.privatemessages.adapters.StudentPrivateMessageRecyclerViewAdapter
import dorlatro.MessageModel
import io.swagger.client.model.ChatGroupViewModel
import io.swagger.client.model.CreateChatMessageModel

/**
 * The messages of one chat group, newest at the bottom: load, send, and delete one's own.
 */
class FacultyMemberChatFragment : BaseFragment() {

    /**
     * Set by whoever opens the screen. If it is null, the title is empty and loadMessages asks for
     * group id 0.
     */
    var chatGroup: ChatGroupViewModel? = null
    /**
     * Created in setUpUI and null until then, so the ?. calls elsewhere do nothing before the view
     * exists.
     */
    var adapter: StudentPrivateMessageRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_private_message, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        val manager = ChatManager.getInstance(requireContext().applicationContext)
        requireView().findViewById<TextView>(R.id.titleTextView).text = chatGroup?.name
        requireView().findViewById<ImageButton>(R.id.backBarButton).setOnClickListener { fragmentNavigation?.popFragment() }
        // The refresh button reloads from the start, while a swipe asks for the next older page.
        requireView().findViewById<ImageButton>(R.id.refreshButton).setOnClickListener { loadMessages(true) }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener { loadMessages(false) }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // Starts empty. Rows arrive only through setNewData once the manager answers.
        adapter = StudentPrivateMessageRecyclerViewAdapter(arrayListOf())
        // The manager keeps the newest message first, so the list is laid out from the bottom up.
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        recyclerView.adapter = adapter

        // A long press offers deletion only for the user's own messages. The dialog's yes button
        // deletes through the manager and then redraws from manager.messages.
        adapter?.setOnItemLongClickListener { adapter, _, position ->
            val message = adapter.data[position] as MessageModel
            // A null messageId counts as -1 and is skipped, so messageId!! below never meets null.
            if (message.isCurrentUser == true && (message.messageId ?: -1) >= 0) {
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.delete)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        manager.deleteMessage(message.messageId!!) { error ->
                            if (error == null) adapter.setNewData(manager.messages) else showProgressHudErrorWithStatus(error)
                        }
                    }
                    .setNegativeButton(R.string.no, null)
                    .show()
            }
            // Returning true marks the long press as handled, whether or not a dialog was shown.
            true
        }

        requireView().findViewById<ImageButton>(R.id.sendButton).setOnClickListener {
            val input = requireView().findViewById<EditText>(R.id.inputEditText)
            val text = input.text.toString()
            // Blank or whitespace-only text sends nothing and leaves the input as it is.
            if (text.isBlank()) return@setOnClickListener
            // The input is cleared before the answer comes, so a failed send does not put the text
            // back.
            input.setText("")
            // The callback redraws the list whatever the outcome, and on failure it also shows the
            // error.
            manager.sendMessage(CreateChatMessageModel().groupId(chatGroup?.id).message(text)) { _, error ->
                adapter?.setNewData(manager.messages)
                if (error != null) showProgressHudErrorWithStatus(error)
            }
            // Redraws at once from what the manager holds, before the answer; the callback redraws
            // again when the answer arrives.
            adapter?.setNewData(manager.messages)
        }

        loadMessages(true)
    }

    /**
     * From the start, or the next older page of the group's messages.
     */
    fun loadMessages(fromStart: Boolean) {
        val manager = ChatManager.getInstance(requireContext().applicationContext)
        // A missing group id loads group 0. The callback stops the swipe spinner and then redraws
        // or shows the error.
        manager.loadChatMessages(chatGroup?.id ?: 0, fromStart) { error ->
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (error == null) adapter?.setNewData(manager.messages) else showProgressHudErrorWithStatus(error)
        }
        // A swipe load also stops the spinner right away, without waiting for the callback; a
        // from-start load leaves that to the callback.
        if (!fromStart) view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
    }
}
