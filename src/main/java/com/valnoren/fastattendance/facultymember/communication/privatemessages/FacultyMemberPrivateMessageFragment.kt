/*
 * Shows one private conversation for a faculty member: a bottom-anchored list of messages from the
 * shared ConversationManager, a send box, and long-press actions to copy, delete or open the
 * sender's student profile. setUpUI starts the course-title lookup, wires the buttons, builds the
 * adapter over the manager's message list, shows the refresh spinner and calls loadData. loadData
 * picks load, which works from a known conversationId, or loadOrCreate, which asks the manager for
 * a conversation by courseId, user1 and user2 and stores the resulting id. Both paths end in
 * updateSeen, and the caller has to set these fields before the view is set up.
 */
package com.valnoren.fastattendance.facultymember.communication.privatemessages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.student.communication.privatemessages.adapters.StudentPrivateMessageRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.students.FacultyMemberStudentProfileFragment
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.ConversationManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.SendMessageModel
import io.swagger.client.model.StudentViewModel

import dorlatro.MessageModel

class FacultyMemberPrivateMessageFragment : BaseFragment() {

    /**
     * Created in setUpUI and null until then; every use goes through ?., so refreshes that run
     * earlier do nothing.
     */
    var adapter: StudentPrivateMessageRecyclerViewAdapter? = null

    /**
     * Chooses the path in loadData: true finds or creates the conversation from courseId, user1
     * and user2, false loads by conversationId. It must be set before setUpUI, because the first
     * load runs at its end.
     */
    var isLoadOrCreate = false

    /**
     * The conversation used for loading, sending and marking seen; any null is passed on as 0. On
     * the load-or-create path it is replaced by the manager's id once that call succeeds, so a
     * message sent earlier carries the old value.
     */
    var conversationId: Long? = 0

    /**
     * Together with user2 and courseId, passed unchanged to loadOrCreateConversationMessages and
     * not read on the other path.
     */
    var user1 = ""

    var user2 = ""

    /**
     * Used to pick the title in loadCourse, to find or create the conversation, and as the course
     * handed to the student profile opened from a long press.
     */
    var courseId: Long? = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(R.layout.fragment_faculty_member_private_message, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        // Runs asynchronously; the title appears only when the course list comes back.
        this.loadCourse()

        view?.findViewById<ImageView>(R.id.backBarButton)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    fragmentNavigation?.popFragment()
                }
            })
        }

        view?.findViewById<ImageButton>(R.id.sendButton)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // Captured before anything is sent, so it is the index one past the last
                    // message currently shown, the slot an appended message would take. The
                    // scroll below uses it.
                    val oldSize = adapter?.itemCount ?: 0

                    val text = this@FacultyMemberPrivateMessageFragment.view?.findViewById<EditText>(R.id.inputEditText)

                    // Only an empty field stops the send, so text made only of spaces is still
                    // sent.
                    if (text?.text?.isEmpty() == true) {
                        return
                    }

                    val sendModel = SendMessageModel().apply {
                        this.conversationId = this@FacultyMemberPrivateMessageFragment.conversationId
                        this.message = this@FacultyMemberPrivateMessageFragment.view?.findViewById<EditText>(R.id.inputEditText)?.text?.toString()
                    }

                    // Kept because the field is cleared next, and the text is put back if the send
                    // fails.
                    val message = sendModel.message

                    // Cleared before the request answers, so the user can type the next message at
                    // once.
                    this@FacultyMemberPrivateMessageFragment.view?.findViewById<EditText>(R.id.inputEditText)?.text?.clear()
                    ConversationManager.getInstance(requireContext().applicationContext)
                        .sendMessage(sendModel) { error ->

                            error?.apply {
                                // On failure the error is shown and the saved text goes back into
                                // the field for another try.
                                this@FacultyMemberPrivateMessageFragment.showProgressHudErrorWithStatus(this)
                                this@FacultyMemberPrivateMessageFragment.view?.findViewById<EditText>(R.id.inputEditText)?.setText(message)
                            }

                            // Runs on success and failure alike, so the list matches whatever the
                            // manager holds once the send is done.
                            adapter?.setNewData(ConversationManager.getInstance(requireContext().applicationContext).messages)
                        }

                    // Refreshes right away without waiting for the answer, then scrolls to
                    // oldSize; with 5 messages shown, oldSize is 5, the index a sixth message
                    // would take.
                    adapter?.setNewData(ConversationManager.getInstance(requireContext().applicationContext).messages)

                    this@FacultyMemberPrivateMessageFragment.view?.findViewById<RecyclerView>(R.id.messagesRecyclerView)?.smoothScrollToPosition(oldSize)

                }
            })
        }

        // The adapter starts on the manager's message list, and each later setNewData hands it
        // that list again.
        this.adapter = StudentPrivateMessageRecyclerViewAdapter(ConversationManager.getInstance(requireContext().applicationContext).messages)

        adapter?.setOnItemLongClickListener(object : BaseQuickAdapter.OnItemLongClickListener {
            override fun onItemLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int): Boolean {

                // The cast expects every adapter item to be a MessageModel.
                val item = adapter.data[position] as MessageModel
                this@FacultyMemberPrivateMessageFragment.onItemLongPressed(item, position)

                return false
            }
        })

        view?.findViewById<RecyclerView>(R.id.messagesRecyclerView)?.apply {
            this.adapter = this@FacultyMemberPrivateMessageFragment.adapter
        }

        val linearLayoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false).apply {
            // stackFromEnd keeps the content against the bottom, so the last messages are the ones
            // visible, as in a chat.
            stackFromEnd = true
        }

        view?.findViewById<RecyclerView>(R.id.messagesRecyclerView)?.apply {
            layoutManager = linearLayoutManager
        }

        view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.apply {

            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    this@FacultyMemberPrivateMessageFragment.loadData()
                }
            })
        }

        view?.findViewById<ImageButton>(R.id.refreshButton)?.apply {

            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@FacultyMemberPrivateMessageFragment.loadData()
                }
            })
        }

        view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.apply {
            // The spinner is turned off in the load or loadOrCreate callback.
            isRefreshing = true
        }

        this.loadData()
    }

    /**
     * Builds a dialog titled with the message text, and its options depend on whether the
     * signed-in user sent the message.
     */
    fun onItemLongPressed(item: MessageModel, position: Int) {

        // The which index refers to these arrays: others see view detail 0, copy 1, cancel 2, and
        // the sender sees copy 0, delete 1, cancel 2. Reordering them means changing the branches
        // below.
        val notOwnerItem = arrayOf(resources.getString(R.string.viewDetail), resources.getString(R.string.copy), resources.getString(R.string.cancel))
        val ownerItems = arrayOf(resources.getString(R.string.copy), resources.getString(R.string.delete), resources.getString(R.string.cancel))

        val dialogBuilder = AlertDialog.Builder(this.requireActivity())
            .setTitle(item.content)

        val authUser = AuthUserManager.getInstance(this.requireContext().applicationContext)
            .currentUser

        // Ownership is decided by comparing the current user's userId with the message's senderId.
        if (authUser?.userId == item.senderId) {
            dialogBuilder.setItems(ownerItems) { dialog, which ->

                if (which == 0) {

                    val clipboard = requireContext().applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip is labelled with the sender and holds the message text.
                    val clip = ClipData.newPlainText(item.sender, item.content)
                    clipboard.setPrimaryClip(clip)

                    val message = getString(R.string.copied)
                    this@FacultyMemberPrivateMessageFragment.showProgressHudSuccessWithStatus(message)
                }
                else if (which == 1) {

                    val message = getString(R.string.deleting)
                    // The progress HUD stays up until the delete callback dismisses it.
                    this@FacultyMemberPrivateMessageFragment.showProgressHudWithStatus(message)

                    // A missing messageId is sent as 0.
                    ConversationManager.getInstance(this@FacultyMemberPrivateMessageFragment.requireContext().applicationContext)
                        .deleteMessage(item.messageId ?: 0) { error ->

                            this@FacultyMemberPrivateMessageFragment.dismissProgressHud()

                            if (error == null) {

                                val message = getString(R.string.deletedSuccessfully)

                                this@FacultyMemberPrivateMessageFragment.showProgressHudSuccessWithStatus(message)

                                // The list is refreshed only after a successful delete; on error
                                // it stays as it is.
                                this@FacultyMemberPrivateMessageFragment.adapter
                                    ?.setNewData(ConversationManager.getInstance(requireContext().applicationContext).messages)
                            }
                            else {
                                this@FacultyMemberPrivateMessageFragment.showProgressHudErrorWithStatus(error)
                            }
                        }
                }

            }
        }
        else {

            // Cancel (index 2) matches no branch in either list, so tapping it only closes the
            // dialog.
            dialogBuilder.setItems(notOwnerItem) { dialog, which ->

                if (which == 0) {

                    // Only the id is filled in, because the profile screen gets just enough to
                    // identify the course.
                    val course = FacultyMemberCourseViewModel().apply {
                        this.id = this@FacultyMemberPrivateMessageFragment.courseId
                    }

                    // A placeholder student whose name reads as loading and whose id is the
                    // sender's, so the profile can start before the real data arrives.
                    val student = StudentViewModel().apply {
                        this.name = this@FacultyMemberPrivateMessageFragment.getString(R.string.loading)
                        this.userId = item.senderId
                    }

                    val studentProfileFragment = FacultyMemberStudentProfileFragment().apply {
                        this.course = course
                        this.student = student
                        this.userId = item.senderId
                    }

                    this@FacultyMemberPrivateMessageFragment.fragmentNavigation
                        ?.pushFragment(studentProfileFragment)
                }
                else if (which == 1) {

                    val clipboard = requireContext().applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText(item.sender, item.content)
                    clipboard.setPrimaryClip(clip)

                    val message = getString(R.string.copied)
                    this@FacultyMemberPrivateMessageFragment.showProgressHudSuccessWithStatus(message)
                }

            }
        }

        dialogBuilder.show()
    }

    fun loadData() {

        // The flag is not cleared after a successful create, so every refresh on that path calls
        // loadOrCreate again instead of load.
        if (isLoadOrCreate) {

            this.loadOrCreate()
        }
        else {

            this.load()
        }
    }

    fun load() {

        val conversationManager = ConversationManager.getInstance(requireContext().applicationContext)
        conversationManager.loadConversationMessages(conversationId ?: 0) { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadConversationMessages

            view
                ?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                ?.apply {
                    isRefreshing = false
                }

            if (error == null) {

                adapter?.setNewData(ConversationManager.getInstance(requireContext().applicationContext).messages)
            }
            else {
                this@FacultyMemberPrivateMessageFragment.showProgressHudErrorWithStatus(error)
            }

            // Marks the conversation seen even when loading failed.
            this.updateSeen()
        }
    }

    fun loadOrCreate() {

        val conversationManager = ConversationManager.getInstance(requireContext().applicationContext)
        conversationManager.loadOrCreateConversationMessages(courseId ?: 0, user1, user2) { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadOrCreateConversationMessages

            view
                ?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
                ?.apply {
                    isRefreshing = false
                }

            if (error == null) {

                // Later sends, refreshes and updateSeen use this id; if the view model or its id
                // is null it becomes null and is then passed on as 0.
                conversationId = ConversationManager.getInstance(requireContext().applicationContext)
                    .conversationMessagesViewModel
                    ?.conversationId

                adapter?.setNewData(ConversationManager.getInstance(requireContext().applicationContext).messages)
            }
            else {
                this@FacultyMemberPrivateMessageFragment.showProgressHudErrorWithStatus(error)
            }

            // As in load, this runs whether or not the request succeeded.
            this.updateSeen()
        }
    }

    fun updateSeen() {

        val activityManager = ActivitiesManager.getInstance(requireContext().applicationContext)
        // Looks up the activity entry of type PRIVATEMESSAGE for this conversation, and only if it
        // exists is it marked seen.
        val activity = activityManager.getActivity(this.conversationId ?: 0, ActivityOutputModel.TypeEnum.PRIVATEMESSAGE)
        activity?.id?.apply {

            // The result of updating the activity is ignored.
            activityManager.updateSeenActivity(this) { error ->

            }
        }

        // The conversation is marked seen in the manager even when no activity entry was found.
        ConversationManager.getInstance(requireContext().applicationContext)
            .updateConversationSeen(conversationId ?: 0)
    }

    fun loadCourse() {
        val courseManager = FacultyMemberCourseManager.getInstance(this.requireContext().applicationContext)
        // Loads every course, then picks out the one matching courseId; the error is not checked,
        // so whatever list the manager holds is searched.
        courseManager
            .loadCourses { error ->

                val course = courseManager.courses?.firstOrNull { courseViewModel ->

                    courseViewModel.id == this@FacultyMemberPrivateMessageFragment.courseId
                }

                // If no course matches, the title is set to null and the TextView shows it as
                // empty.
                view?.findViewById<TextView>(R.id.titleTextView)?.text = course?.title
            }
    }
}
