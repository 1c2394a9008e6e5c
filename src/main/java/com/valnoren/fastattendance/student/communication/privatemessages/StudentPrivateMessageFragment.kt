/*
 * Shows one private conversation as a chat list and lets the user send, copy and delete messages.
 * setUpUI wires the buttons, builds the adapter over ConversationManager's messages list and
 * starts the first load. loadData then runs load (by conversationId) or loadOrCreate (by courseId,
 * user1 and user2), chosen by isLoadOrCreate, so a caller must set these fields before the view is
 * set up. The send, load and delete callbacks return early once the fragment has no context, and
 * both load callbacks finish by marking the conversation and its activity seen. Long-pressing a
 * message opens a menu that differs for faculty members and students, and for the user's own
 * messages.
 */
package com.valnoren.fastattendance.student.communication.privatemessages

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.students.FacultyMemberStudentProfileFragment
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.ConversationManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.communication.privatemessages.adapters.StudentPrivateMessageRecyclerViewAdapter
import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.CurrentUserViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.SendMessageModel
import io.swagger.client.model.StudentViewModel
import kotlinx.android.synthetic.main.fragment_student_private_message.view.*
import dorlatro.MessageModel

class StudentPrivateMessageFragment : BaseFragment() {

    /**
     * Picks the path in loadData: true runs loadOrCreate with courseId, user1 and user2, and false
     * runs load with conversationId. Nothing here changes it, so every refresh takes the same
     * path.
     */
    var isLoadOrCreate: Boolean = false
    /**
     * Null or 0 reaches the manager as 0. loadOrCreate overwrites it with the id the manager
     * reports, and that id is then used for sending and for marking seen.
     */
    var conversationId: Long? = 0
    var user1: String = ""
    var user2: String = ""
    /**
     * Also becomes the only field of the course handed to the student profile screen.
     */
    var courseId: Long? = 0
    /**
     * Stays null until setUpUI, so each use goes through a safe call.
     */
    var adapter: StudentPrivateMessageRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_private_message, inflater, container, savedInstanceState)
    }

    /**
     * Listeners are set first, and the adapter is built and attached before any loading. The
     * refresh spinner is turned on just before the first loadData so that the load callback can
     * turn it off.
     */
    override fun setUpUI() {
        this.view!!.backBarButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                this@StudentPrivateMessageFragment.fragmentNavigation?.popFragment()
            }
        })

        this.view!!.sendButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Taken before anything is sent: with five messages shown it is 5, the slot just
                // past the last one. The same value is reused for the scroll and for both refresh
                // calls.
                val lastIndex: Int = if (adapter != null) adapter!!.itemCount else 0


                // Stays false when the input field is absent. Only an existing field with no
                // characters blocks sending, so a message of spaces is still sent.
                var isEmpty = false
                this@StudentPrivateMessageFragment.view!!.inputEditText?.let {
                    isEmpty = it.text?.isEmpty() ?: false
                }
                if(!isEmpty) {
                    var sendMessageModel = SendMessageModel()
                    sendMessageModel.conversationId = conversationId
                    sendMessageModel.message = this@StudentPrivateMessageFragment.view!!.inputEditText?.text?.toString()

                    // Kept aside because the field is cleared on the next step, yet the failure
                    // branch below must restore the text.
                    val message = sendMessageModel.message
                    this@StudentPrivateMessageFragment.view!!.inputEditText?.text?.clear()


                    ConversationManager.getInstance(this@StudentPrivateMessageFragment.context!!.applicationContext)
                        .sendMessage(sendMessageModel, {
                            // The screen may be gone by the time the answer comes.
                            if (this@StudentPrivateMessageFragment.context == null) return@sendMessage
                            // On failure, put the unsent text back into the input field
                            if(it != null) {
                                this@StudentPrivateMessageFragment.showProgressHudErrorWithStatus(it)
                                this@StudentPrivateMessageFragment.rootView!!.inputEditText?.setText(message)
                            }

                            // Runs after both success and failure, once any error has been shown.
                            adapter?.refreshNotifyItemChanged(lastIndex)
                        })

                    // Called right after the request is started, without waiting for the answer,
                    // and followed by a scroll to the same index.
                    adapter?.refreshNotifyItemChanged(lastIndex)
                    this@StudentPrivateMessageFragment.view!!.messagesRecyclerView?.smoothScrollToPosition(lastIndex)
                }

            }
        })

        // The adapter starts on the manager's current messages list. Later loads and deletes hand
        // it the manager's list again through setNewData.
        adapter = StudentPrivateMessageRecyclerViewAdapter(
            ConversationManager.getInstance(context!!.applicationContext).messages
        )
        adapter?.setOnItemLongClickListener(object: BaseQuickAdapter.OnItemLongClickListener {
            override fun onItemLongClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                position: Int
            ): Boolean {
                // Items are cast to MessageModel, so the adapter's data must hold only those.
                val model = adapter.data[position] as MessageModel
                this@StudentPrivateMessageFragment.onItemLongPressed(model, position)
                return false
            }

        })



        this.view!!.messagesRecyclerView?.adapter = adapter
        val layoutManager = LinearLayoutManager(this@StudentPrivateMessageFragment.context, LinearLayoutManager.VERTICAL, false)
        // Lays items out from the bottom, so the latest messages sit next to the input field.
        layoutManager.stackFromEnd = true
        this.view!!.messagesRecyclerView?.layoutManager = layoutManager

        this.view!!.swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                this@StudentPrivateMessageFragment.loadData()
            }
        })

        this.view!!.refreshButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@StudentPrivateMessageFragment.loadData()
            }
        })



        // Shown before the first request. Both load callbacks set it back to false once they run
        // with a context.
        this.view!!.swipeContainer?.isRefreshing = true
        this.loadData()
    }

    /**
     * Only a current user of type FACULTYMEMBER gets the faculty menu. A null user or any other
     * type falls to the student menu.
     */
    fun onItemLongPressed(item: MessageModel, position: Int) {
        val user = AuthUserManager.getInstance(
            this@StudentPrivateMessageFragment.context!!.applicationContext
        ).currentUser

        if(user?.userType == CurrentUserViewModel.UserTypeEnum.FACULTYMEMBER) {
            this.onItemLongPressedFacultyMember(item, position)
        } else {
            this.onItemLongPressedStudent(item, position)
        }
    }

    fun loadData() {
        if (isLoadOrCreate) {
            this.loadOrCreate()
        } else {
            this.load()
        }
    }

    /**
     * Fetches the messages of conversationId (0 if null). On success the adapter receives the
     * manager's messages; on error a HUD shows the message and the old list stays. In both cases
     * the spinner stops and updateSeen runs.
     */
    fun load() {
        ConversationManager.getInstance(this@StudentPrivateMessageFragment.context!!.applicationContext)
            .loadConversationMessages(conversationId ?: 0, {
                // The screen may be gone by the time the answer comes.
                if (context == null) return@loadConversationMessages
                this@StudentPrivateMessageFragment.rootView!!.swipeContainer?.isRefreshing = false
                if(it == null) {
                    this.adapter?.setNewData(
                        ConversationManager.getInstance(this.context!!.applicationContext).messages
                    )
                } else {
                    this@StudentPrivateMessageFragment.showProgressHudErrorWithStatus(it)
                }

                this.updateSeen()
            })
    }

    /**
     * Asks the manager for the conversation of courseId (0 if null) between user1 and user2. On
     * success it adopts the conversation id from the manager's view model and then refreshes the
     * adapter, so later sends and seen updates target that conversation. Errors only show a HUD.
     */
    fun loadOrCreate() {
        ConversationManager.getInstance(this@StudentPrivateMessageFragment.context!!.applicationContext)
            .loadOrCreateConversationMessages(this@StudentPrivateMessageFragment.courseId ?: 0, this@StudentPrivateMessageFragment.user1, this@StudentPrivateMessageFragment.user2, {
                // The screen may be gone by the time the answer comes.
                if (context == null) return@loadOrCreateConversationMessages
                this@StudentPrivateMessageFragment.rootView!!.swipeContainer?.isRefreshing = false
                if(it == null) {
                    // Becomes null when the manager holds no view model, and updateSeen and load
                    // then use 0.
                    this.conversationId = ConversationManager.getInstance(this.context!!.applicationContext).conversationMessagesViewModel?.conversationId
                    this.adapter?.setNewData(
                        ConversationManager.getInstance(this.context!!.applicationContext).messages
                    )
                } else {
                    this@StudentPrivateMessageFragment.showProgressHudErrorWithStatus(it)
                }

                this.updateSeen()
            })
    }

    /**
     * Called only from load callbacks after their context check, so context!! holds here. It marks
     * the PRIVATEMESSAGE activity for this conversation as seen when one exists, and it always
     * tells the manager that the conversation was seen.
     */
    fun updateSeen() {
        val activitiesManager = ActivitiesManager.getInstance(this@StudentPrivateMessageFragment.context!!.applicationContext)
        val activity = activitiesManager
            .getActivity(this@StudentPrivateMessageFragment.conversationId ?: 0, ActivityOutputModel.TypeEnum.PRIVATEMESSAGE)

        if(activity != null) {
            activitiesManager
                .updateSeenActivity(activity.id, {

                })
        }

        ConversationManager.getInstance(this@StudentPrivateMessageFragment.context!!.applicationContext)
            .updateConversationSeen(this@StudentPrivateMessageFragment.conversationId ?: 0)
    }

    /**
     * Builds a menu titled with the message text, where the dialog index maps straight to the
     * array position. Index 0 is copy, and index 1 is delete only in the own-message array. The
     * last index, cancel, has no branch, so the dialog just closes.
     */
    fun onItemLongPressedStudent(item: MessageModel, position: Int) {
        val optionsCanDelete: Array<CharSequence> = arrayOf(
            resources.getString(R.string.copy),
            resources.getString(R.string.delete),
            resources.getString(R.string.cancel)
        )

        val optionsCantDelete: Array<CharSequence> = arrayOf(
            resources.getString(R.string.copy),
            resources.getString(R.string.cancel)
        )

        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(item.content)

        val user = AuthUserManager.getInstance(
            this@StudentPrivateMessageFragment.context!!.applicationContext
        ).currentUser

        // A message counts as the user's own when its senderId equals the current user's id, and
        // only then is delete offered.
        if(user?.userId == item.senderId) {
            builder.setItems(optionsCanDelete, DialogInterface.OnClickListener { dialogInterface, i ->
                if(i == 0) {
                    // Gets a handle to the clipboard service.
                    val clipboard =
                        this@StudentPrivateMessageFragment.context!!.applicationContext.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager

                    // The sender becomes the clip label and the content becomes the copied text.
                    val clip =
                        ClipData.newPlainText(item.sender, item.content)

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip)
                    this@StudentPrivateMessageFragment.showProgressHudSuccessWithStatus(this.getString(R.string.copied))
                } else if(i == 1) {
                    // Shown while the request runs, and the callback dismisses it.
                    this@StudentPrivateMessageFragment.showProgressHudWithStatus(this.getString(R.string.deleting))
                    ConversationManager.getInstance(this@StudentPrivateMessageFragment.context!!.applicationContext)
                        .deleteMessage(item.messageId ?: 0, {
                            // Placed before the context check, so this call happens even when the
                            // screen has gone.
                            this@StudentPrivateMessageFragment.dismissProgressHud()
                            // The screen may be gone by the time the answer comes.
                            if (context == null) return@deleteMessage
                            if (it == null) {
                                this@StudentPrivateMessageFragment.showProgressHudSuccessWithStatus(this.getString(R.string.deletedSuccessfully))
                                // On success the adapter gets the manager's whole list again; the
                                // item at position is not removed on its own.
                                adapter?.setNewData(
                                    ConversationManager.getInstance(this.context!!.applicationContext).messages
                                )
                            } else {
                                this@StudentPrivateMessageFragment.showProgressHudErrorWithStatus(it)
                            }
                        })
                }
            })
        } else {
            builder.setItems(optionsCantDelete, DialogInterface.OnClickListener { dialogInterface, i ->
                if(i == 0) {
                    // Gets a handle to the clipboard service.
                    val clipboard =
                        this@StudentPrivateMessageFragment.context!!.applicationContext.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager

                    val clip =
                        ClipData.newPlainText(item.sender, item.content)

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip)
                    this@StudentPrivateMessageFragment.showProgressHudSuccessWithStatus(this.getString(R.string.copied))
                }
            })
        }

        builder.show()
    }

    /**
     * Uses the same own-message menu as onItemLongPressedStudent. For other people's messages it
     * adds view detail at index 0, which moves copy to index 1 and cancel to index 2.
     */
    fun onItemLongPressedFacultyMember(item: MessageModel, position: Int) {
        val optionsCanDelete: Array<CharSequence> = arrayOf(
            resources.getString(R.string.copy),
            resources.getString(R.string.delete),
            resources.getString(R.string.cancel)
        )

        val optionsCantDelete: Array<CharSequence> = arrayOf(
            resources.getString(R.string.viewDetail),
            resources.getString(R.string.copy),
            resources.getString(R.string.cancel)
        )

        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(item.content)

        val user = AuthUserManager.getInstance(
            this@StudentPrivateMessageFragment.context!!.applicationContext
        ).currentUser

        if(user?.userId == item.senderId) {
            builder.setItems(optionsCanDelete, DialogInterface.OnClickListener { dialogInterface, i ->
                if(i == 0) {
                    // Gets a handle to the clipboard service.
                    val clipboard =
                        this@StudentPrivateMessageFragment.context!!.applicationContext.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager

                    val clip =
                        ClipData.newPlainText(item.sender, item.content)

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip)
                    this@StudentPrivateMessageFragment.showProgressHudSuccessWithStatus(this.getString(R.string.copied))
                } else if(i == 1) {
                    this@StudentPrivateMessageFragment.showProgressHudWithStatus(this.getString(R.string.deleting))
                    ConversationManager.getInstance(this@StudentPrivateMessageFragment.context!!.applicationContext)
                        .deleteMessage(item.messageId ?: 0, {
                            this@StudentPrivateMessageFragment.dismissProgressHud()
                            // The screen may be gone by the time the answer comes.
                            if (context == null) return@deleteMessage
                            if (it == null) {
                                this@StudentPrivateMessageFragment.showProgressHudSuccessWithStatus(this.getString(R.string.deletedSuccessfully))
                                adapter?.setNewData(
                                    ConversationManager.getInstance(this.context!!.applicationContext).messages
                                )
                            } else {
                                this@StudentPrivateMessageFragment.showProgressHudErrorWithStatus(it)
                            }
                        })
                }
            })
        } else {
            builder.setItems(optionsCantDelete, DialogInterface.OnClickListener { dialogInterface, i ->
                if(i == 0) {

                    // Only the id is filled in; the profile screen gets no other course data from
                    // here.
                    val course = FacultyMemberCourseViewModel()
                    course.id = courseId

                    val viewedStudent = StudentViewModel()
                    // The real name is not known here, only the sender id, so the name is set to
                    // the loading string.
                    viewedStudent.name = getString(R.string.loading)
                    viewedStudent.userId = item.senderId

                    val profileFragment = FacultyMemberStudentProfileFragment()
                    profileFragment.course = course
                    profileFragment.student = viewedStudent
                    // The sender id is set both on the student model and on the fragment itself.
                    profileFragment.userId = item.senderId

                    this.fragmentNavigation?.pushFragment(profileFragment)
                } else if(i == 1) {
                    // Gets a handle to the clipboard service.
                    val clipboard =
                        this@StudentPrivateMessageFragment.context!!.applicationContext.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager

                    val clip =
                        ClipData.newPlainText(item.sender, item.content)

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip)
                    this@StudentPrivateMessageFragment.showProgressHudSuccessWithStatus(this.getString(R.string.copied))
                }
            })
        }

        builder.show()
    }
}
