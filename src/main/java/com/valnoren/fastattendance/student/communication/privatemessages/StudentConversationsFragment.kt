/*
 * Shows a student's conversations and keeps them in step with ConversationManager's shared
 * conversations list: the list is loaded on open, on swipe-to-refresh, and whenever a local
 * "conversations-updated" broadcast arrives. setUpUI registers the receiver, wires the back and
 * compose buttons, builds the adapter from the manager's current list and then starts loadData.
 * onDestroy unregisters the receiver. Composing goes through a course picker and opens a private
 * message screen for the current user and the course's faculty member, while tapping a row opens
 * an existing conversation by its id.
 */
package com.valnoren.fastattendance.student.communication.privatemessages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.ConversationManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.communication.privatemessages.adapters.StudentConversationsRecylcerViewAdapter
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment

import io.swagger.client.model.ConversationViewModel

class StudentConversationsFragment: BaseFragment() {

    /**
     * Null until setUpUI runs, so the receiver and loadData use safe calls and skip updates that
     * arrive before then.
     */
    var adapter: StudentConversationsRecylcerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_conversations, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        // Paired with the unregister in onDestroy, and the action string must match the one the
        // sender broadcasts.
        LocalBroadcastManager.getInstance(context!!.applicationContext).registerReceiver(mMessageReceiver, IntentFilter("conversations-updated"))

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<ImageButton>(R.id.composeButton)?.setOnClickListener {
            val studentCoursesFragment = StudentCoursesFragment()
            studentCoursesFragment.isCourseSelectionOnly = true
            // Runs when the picker reports a course. A missing current user or faculty id becomes
            // an empty string instead of stopping the push.
            studentCoursesFragment.courseSelectedHandler = { selectedCourse ->
                val fromUserId = AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId ?: ""
                val toUserId = selectedCourse.facultyMemberUserId ?: ""

                val privateMessageFragment = StudentPrivateMessageFragment()
                privateMessageFragment.user1 = fromUserId
                privateMessageFragment.user2 = toUserId
                privateMessageFragment.courseId = selectedCourse.id
                privateMessageFragment.isLoadOrCreate = true

                fragmentNavigation?.pushFragment(privateMessageFragment)
            }
            // The picker is pushed first, and the handler above later pushes the message screen on
            // top of it.
            fragmentNavigation?.pushFragment(studentCoursesFragment)
        }

        // Starts from the conversations the manager already holds, so rows can show before
        // loadData finishes.
        this.adapter = StudentConversationsRecylcerViewAdapter(ConversationManager.getInstance(context!!.applicationContext).conversations)

        adapter?.setOnItemClickListener { adapter, view, position ->
            var conversation = adapter.data[position] as ConversationViewModel
            val privateMessagesFragment = StudentPrivateMessageFragment()
            privateMessagesFragment.isLoadOrCreate = false
            privateMessagesFragment.conversationId = conversation.id
            fragmentNavigation?.pushFragment(privateMessagesFragment)
        }

        requireView().findViewById<RecyclerView>(R.id.conversationsRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.conversationsRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            loadData()
        }
        // Shows the spinner for the first load, and the loadData callback clears it on both
        // success and error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        loadData()
    }

    fun loadData() {
        ConversationManager.getInstance(context!!.applicationContext).loadConversations { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadConversations

            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if(error == null) {
                // On success the list is reread from the manager, since the callback passes only
                // an error.
                adapter?.setNewData(ConversationManager.getInstance(context!!.applicationContext).conversations)
            }
            else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    // Reloads the list whenever the conversations are updated elsewhere
    val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter?.setNewData(ConversationManager.getInstance(context.applicationContext).conversations)
        }
    }

    override fun onDestroy() {
        // Without this the receiver would keep updating the adapter of a destroyed fragment.
        LocalBroadcastManager.getInstance(context!!.applicationContext).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
