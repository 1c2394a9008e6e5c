/*
 * Shows a faculty member's private conversations in a refreshable list and routes taps to other
 * screens. setUpUI registers a local broadcast receiver for "conversations-updated", builds the
 * adapter from the conversation manager's cached list, wires the tap, long-press and compose
 * actions, then starts a load. A broadcast, a successful pull-to-refresh load and a successful
 * delete all end the same way: the manager's current conversations list is handed to the adapter,
 * so the manager is where the list comes from. The receiver stays registered until onDestroy.
 */
package com.valnoren.fastattendance.facultymember.communication.privatemessages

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
import com.valnoren.fastattendance.student.communication.privatemessages.adapters.StudentConversationsRecylcerViewAdapter
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.students.FacultyMemberCourseStudentsFragment
import com.valnoren.fastattendance.managers.ConversationManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.ConversationViewModel
import androidx.appcompat.app.AlertDialog

class FacultyMemberConversationsFragment : BaseFragment() {

    /**
     * Stays null until setUpUI runs, so the safe calls on it make a broadcast or callback that
     * arrives earlier do nothing.
     */
    var adapter: StudentConversationsRecylcerViewAdapter? = null

    /**
     * Ignores the intent's contents and re-reads the whole list from the manager, so any
     * "conversations-updated" broadcast just triggers a full rebind.
     */
    val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter?.setNewData(
                ConversationManager.getInstance(context.applicationContext).conversations
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_conversations, inflater, container, savedInstanceState)
    }

    /**
     * Every view lookup here uses view!!, so this must run only after the root view exists. The
     * receiver registered at the top is paired with the unregister in onDestroy.
     */
    override fun setUpUI() {

        // register local broadcast receiver

        LocalBroadcastManager.getInstance(context!!.applicationContext).registerReceiver(mMessageReceiver,
                IntentFilter("conversations-updated"))

        val backBarButton = this.view!!.findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        val composeButton = this.view!!.findViewById<ImageButton>(R.id.composeButton)
        composeButton?.setOnClickListener {

            val coursesFragment = FacultyMemberCoursesFragment.newInstance(true)

            // Compose is a two-step flow: picking a course pushes the students screen for that
            // course, and the chat is started from there.
            coursesFragment.courseSelectedHandler = {
                val facultyMemberCourseStudentsFragment = FacultyMemberCourseStudentsFragment()
                facultyMemberCourseStudentsFragment.course = it
                this.fragmentNavigation?.pushFragment(facultyMemberCourseStudentsFragment)
            }

            this.fragmentNavigation?.pushFragment(coursesFragment)
        }

        val conversations = ConversationManager.getInstance(this.context!!.applicationContext).conversations
        adapter = StudentConversationsRecylcerViewAdapter(conversations)
        adapter?.setOnItemClickListener({ adapter, _, position ->
            val conversation = adapter.data[position] as ConversationViewModel
            val facultyMemberPrivateMessageFragment = FacultyMemberPrivateMessageFragment()
            // Opens an existing conversation, passing both its id and the id of the course it
            // belongs to.
            facultyMemberPrivateMessageFragment.isLoadOrCreate = false
            facultyMemberPrivateMessageFragment.conversationId = conversation.id
            facultyMemberPrivateMessageFragment.courseId = conversation.course.id
            this.fragmentNavigation?.pushFragment(facultyMemberPrivateMessageFragment)
        })

        adapter?.setOnItemLongClickListener({ adapter, _, position ->
            val conversation = adapter.data[position] as ConversationViewModel

            val options = arrayOf<CharSequence>(
                    resources.getString(R.string.delete),
                    resources.getString(R.string.cancel)
            )

            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(getString(R.string.deleteConversation))
            // Index 0 of options is delete. Choosing cancel (index 1) does nothing beyond closing
            // the dialog.
            builder.setItems(options) { _, option ->
                if (option == 0) {
                    this.showProgressHudWithStatus(getString(R.string.deleting))
                    // The callback gets null on success and an error message otherwise. The list
                    // is rebuilt from the manager instead of removing the row locally.
                    ConversationManager.getInstance(context!!.applicationContext).deleteConversation(conversation.id) {
                        this.dismissProgressHud()
                        if (it == null) {
                            this.adapter?.setNewData(ConversationManager.getInstance(context!!.applicationContext).conversations)
                            this.showProgressHudSuccessWithStatus(getString(R.string.deletedSuccessfully))
                        } else {
                            this.showProgressHudErrorWithStatus(it)
                        }
                    }
                }
            }
            builder.show()

            // Returning true marks the long press as handled, so the normal click listener does
            // not also open the conversation.
            true
        })

        val conversationsRecyclerView = this.view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView)
        conversationsRecyclerView.adapter = adapter

        // Built with a vertical orientation and reverse layout turned off, so the first
        // conversation in the list is drawn at the top.
        val layoutManager: LinearLayoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        this.view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView).layoutManager = layoutManager

        val swipeContainer = this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeContainer?.setOnRefreshListener {
            this.loadData()
        }

        // Setting isRefreshing in code does not fire the refresh listener, so the spinner is
        // turned on by hand and loadData is called directly for the first load.
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        this.loadData()
    }

    /**
     * Reads context!! when the call starts, so it must run while the fragment is attached. The
     * spinner is cleared whether the load succeeds or fails.
     */
    fun loadData() {
        val context = context!!
        ConversationManager.getInstance(context.applicationContext).loadConversations {
            // The screen may be gone by the time the answer comes.
            if (this.context == null) return@loadConversations
            // update the UI
            val swipeContainer = this.rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            swipeContainer?.isRefreshing = false
            if (it == null) {
                this.adapter?.setNewData(ConversationManager.getInstance(this.context!!.applicationContext).conversations)
            } else {
                this.showProgressHudErrorWithStatus(it)
            }
        }
    }

    /**
     * Unregisters here, not when the view is destroyed, which matches the single registration done
     * in setUpUI.
     */
    override fun onDestroy() {
        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(context!!.applicationContext).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
