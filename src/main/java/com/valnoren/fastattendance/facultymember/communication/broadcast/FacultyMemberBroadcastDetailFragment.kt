/*
 * Shows one broadcast message with its comment thread and lets the viewer reply, copy or delete
 * comments through a long-press menu. The screen starts from a broadcastMessage handed in by the
 * caller, then reloads that message and its comments through BroadcastManager and marks the
 * matching activity as seen. Comments live in the manager: loadComments fills it and the adapter
 * is fed from it, both at setup and after each reload. The mention fields hold the current reply
 * target between a reply choice and the next send or cancel, and refreshMention mirrors them into
 * the mention bar. Every change to the thread, whether a send or a delete, ends by calling
 * loadData.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.broadcast.adapters.BroadcastCommentsRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.students.FacultyMemberStudentProfileFragment
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.BroadcastManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.stfalcon.frescoimageviewer.ImageViewer

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.BroadcastMessageCommentViewModel
import io.swagger.client.model.BroadcastMessageViewModel
import io.swagger.client.model.CurrentUserViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.SendBroadcastCommentModel
import io.swagger.client.model.StudentViewModel

/**
 * @brief Broadcast Message Detail View.
 * @details Broadcast Message Detail view displays all comments (replies) on the broadcast and the detail data.
 */
class FacultyMemberBroadcastDetailFragment: BaseFragment() {

    /**
     * Message shown on this screen; the caller must set it before setup, because its id drives
     * every load, and loadMessage later replaces it with the fetched copy.
     */
    var broadcastMessage: BroadcastMessageViewModel? = null

    /**
     * The three reply fields are set together by the reply menu item and cleared together by
     * cancel and by send; refreshMention shows the bar only while mentionName is non-null.
     */
    var mentionId: String? = null
    var mentionName: String? = null
    var replyCommentId: Long? = null

    /**
     * Created in setUpUI from the manager's cached comments; loadData swaps in fresh data through
     * setNewData.
     */
    var adapter: BroadcastCommentsRecyclerViewAdapter? = null

    /**
     * Inflation is delegated to BaseFragment's inflateRootView, which also supplies the rootView
     * used later in loadData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_broadcast_detail, inflater, container, savedInstanceState)
    }

    /**
     * Wires every control, builds the comment list, then starts the loads; the view must already
     * exist, since each step goes through requireView.
     */
    override fun setUpUI() {

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // The resend screen gets the current broadcastMessage, which is the fetched copy once
        // loadMessage has finished.
        requireView().findViewById<ImageButton>(R.id.resendButton)?.setOnClickListener {
            val theNextFragment =
                FacultyMemberResendBroadcastFragment()

            theNextFragment.oldMessage = broadcastMessage

            fragmentNavigation?.pushFragment(theNextFragment)
        }
        requireView().findViewById<Button>(R.id.viewRecipientButton)?.setOnClickListener {
            val theNextFragment =
                FacultyMemberBroadcastRecipientFragment()

            theNextFragment.message = broadcastMessage

            fragmentNavigation?.pushFragment(theNextFragment)
        }

        // Students see neither resend nor recipients; any other user type, or an unknown current
        // user, gets both buttons.
        if (AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userType == CurrentUserViewModel.UserTypeEnum.STUDENT) {
            requireView().findViewById<ImageButton>(R.id.resendButton)?.visibility = View.GONE
            requireView().findViewById<Button>(R.id.viewRecipientButton)?.visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.resendButton)?.visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.viewRecipientButton)?.visibility = View.VISIBLE
        }

        requireView().findViewById<Button>(R.id.cancelReplyButton)?.setOnClickListener {
            this.mentionId = null
            this.mentionName = null
            this.replyCommentId = null

            this.refreshMention()
        }

        requireView().findViewById<ImageButton>(R.id.sendButton)?.setOnClickListener {

            // Text and mention id are copied into the request before the fields and input are
            // cleared below, so the clearing does not change what is sent.
            val sendComment = SendBroadcastCommentModel()

            sendComment.broadcastMessageId = broadcastMessage?.id
            sendComment.content = requireView().findViewById<EditText>(R.id.inputEditText)?.text?.toString()
            sendComment.mentionUserId = this.mentionId

            this.showProgressHudWithStatus(this.getString(R.string.sending))

            // The reply state and input box are reset right away, before the server answers, so
            // the bar disappears as soon as Send is tapped.
            this.mentionId = null
            this.mentionName = null
            this.replyCommentId = null
            this.refreshMention()
            requireView().findViewById<EditText>(R.id.inputEditText)?.text?.clear()
            BroadcastManager.getInstance(context!!.applicationContext).addComment(sendComment) { result ->
                this.dismissProgressHud()

                // A null result means success, and the thread is reloaded to show the new comment;
                // otherwise the result is the error text shown in the HUD.
                if (result == null) {
                    this.loadData()
                } else {
                    this.showProgressHudErrorWithStatus(result)
                }
            }
        }

        this.refreshMention()

        // Starting from the manager's cached comments, or an empty list if it has none, lets the
        // list draw at once before loadComments returns.
        val comments = BroadcastManager.getInstance(context!!.applicationContext).comments
        this.adapter = BroadcastCommentsRecyclerViewAdapter(comments ?: arrayListOf())

        this.adapter?.setOnItemLongClickListener {adapter, _, position ->
            val comment = adapter.data[position] as BroadcastMessageCommentViewModel

            // Menu choice depends on who is viewing: the author of the comment gets
            // copy/delete/cancel, a faculty member on someone else's comment gets reply/view
            // detail/copy/delete/cancel, and anyone else gets reply/copy/cancel.
            if (comment.userId == AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId) {
                //Display options


                val options = arrayOf<CharSequence>(resources.getString(R.string.copy), resources.getString(R.string.delete), resources.getString(R.string.cancel))
                val builder = AlertDialog.Builder(activity!!)

                builder.setTitle(this.getString(R.string.deleteBroadcast))
                // The index which is the position in options, so here 0 copies and 1 deletes; 2
                // (Cancel) matches no branch and only closes the dialog.
                builder.setItems(options) { _, which ->

                    if (which == 0) {

                        val clipboard = context!!.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clip label is the author's display name and the clip text is the
                        // comment body.
                        val clip = ClipData.newPlainText(comment.userDisplayName, comment.body)
                        clipboard.setPrimaryClip(clip)


                        val status = this.getString(R.string.copied)
                        this.showProgressHudSuccessWithStatus(status)
                    } else if (which == 1) {

                        val deletingStatus = this.getString(R.string.deleting)
                        this.showProgressHudWithStatus(deletingStatus)
                        // Needs a non-null comment id; on success the list is reloaded so the
                        // removed comment disappears.
                        BroadcastManager.getInstance(context!!.applicationContext).deleteComment(comment.id!!) {
                            this@FacultyMemberBroadcastDetailFragment.dismissProgressHud()

                            if (it == null) {
                                val status = this.getString(R.string.deletedSuccessfully)
                                this.showProgressHudSuccessWithStatus(status)
                                this.loadData()
                            } else {
                                this.showProgressHudErrorWithStatus(it!!)
                            }
                        }
                    }
                }
                builder.show()
            } else {

                if (AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userType == CurrentUserViewModel.UserTypeEnum.FACULTYMEMBER) {
                    //Display options
                    val options = arrayOf<CharSequence>(resources.getString(R.string.reply), resources.getString(R.string.viewDetail), resources.getString(R.string.copy), resources.getString(R.string.delete), resources.getString(R.string.cancel))
                    val builder = AlertDialog.Builder(activity!!)

                    builder.setTitle(this.getString(R.string.deleteBroadcast))
                    // Indices follow this five-item array, for example which == 3 is Delete and
                    // which == 4 (Cancel) does nothing.
                    builder.setItems(options) { _, which ->

                        if (which == 0) {
                            // Storing the comment's author as the mention makes the next send
                            // target them; refreshMention then shows their name in the bar.
                            this.replyCommentId = comment.id
                            this.mentionId = comment.userId
                            this.mentionName = comment.userDisplayName
                            this.refreshMention()
                        } else if (which == 1) {

                            // The profile screen receives a student built only from the display
                            // name, a course built from the broadcast's course id and title, and
                            // the author's user id.
                            val student = StudentViewModel()
                            student.name = comment.userDisplayName


                            val theNextFragment =
                                FacultyMemberStudentProfileFragment()

                            theNextFragment.student = student
                            theNextFragment.course = FacultyMemberCourseViewModel()
                            theNextFragment.course?.id = broadcastMessage?.courseId
                            theNextFragment.course?.title = broadcastMessage?.courseTitle
                            theNextFragment.userId = comment.userId

                            fragmentNavigation?.pushFragment(theNextFragment)

                        } else if (which == 2) {

                            val clipboard = context!!.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText(comment.userDisplayName, comment.body)
                            clipboard.setPrimaryClip(clip)

                            val status = this.getString(R.string.copied)
                            this.showProgressHudSuccessWithStatus(status)
                        } else if (which == 3) {
                            val deletingStatus = this.getString(R.string.deleting)
                            this.showProgressHudWithStatus(deletingStatus)
                            BroadcastManager.getInstance(context!!.applicationContext).deleteComment(comment.id!!) {
                                this@FacultyMemberBroadcastDetailFragment.dismissProgressHud()

                                if (it == null) {
                                    val status = this.getString(R.string.deletedSuccessfully)
                                    this.showProgressHudSuccessWithStatus(status)
                                    this.loadData()
                                } else {
                                    this.showProgressHudErrorWithStatus(it.toString())
                                }
                            }
                        }
                    }

                    builder.show()
                } else {
                    //Display options
                    val options = arrayOf<CharSequence>(resources.getString(R.string.reply), resources.getString(R.string.copy), resources.getString(R.string.cancel))
                    val builder = AlertDialog.Builder(activity!!)

                    builder.setTitle(this.getString(R.string.deleteBroadcast))
                    // Three items here, so 0 replies, 1 copies and 2 (Cancel) does nothing.
                    builder.setItems(options) { _, which ->

                        if (which == 0) {
                            this.replyCommentId = comment.id
                            this.mentionId = comment.userId
                            this.mentionName = comment.userDisplayName
                            this.refreshMention()
                        } else if (which == 1) {

                            val clipboard = context!!.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText(comment.userDisplayName, comment.body)
                            clipboard.setPrimaryClip(clip)


                            val status = this.getString(R.string.copied)
                            this.showProgressHudSuccessWithStatus(status)
                        }
                    }

                    builder.show()
                }
            }

            // The listener returns false on every path, after the dialog has been shown.
            false
        }

        requireView().findViewById<RecyclerView>(R.id.broadcastCommentsRecyclerView).adapter = this.adapter
        requireView().findViewById<RecyclerView>(R.id.broadcastCommentsRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            this.loadData()
        }

        // The spinner is turned on before the first load; only the loadComments callback in
        // loadData turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        // Order matters: loadMessage is asynchronous, so updateMessageUI first renders the message
        // handed in and renders again when the fetch returns; loadData and updateSeen use the same
        // starting id.
        this.loadMessage()
        this.updateMessageUI()
        this.loadData()
        this.updateSeen()
    }

    /**
     * Called after every change to the mention fields; with mentionName null the text is cleared
     * and the whole bar is hidden.
     */
    fun refreshMention() {
        requireView().findViewById<TextView>(R.id.mentionNameTextView)?.text = this.mentionName

        if (this.mentionName == null)
            requireView().findViewById<LinearLayout>(R.id.mentionLinearLayout)?.visibility = View.GONE
        else
            requireView().findViewById<LinearLayout>(R.id.mentionLinearLayout)?.visibility = View.VISIBLE
    }

    fun loadMessage() {

        // A missing message falls back to id 0; on success the fetched message replaces the field
        // and the header is redrawn.
        BroadcastManager.getInstance(context!!.applicationContext).loadFacultyMemberBroadcastDetail(this.broadcastMessage?.id ?: 0) {message, error ->
            // The screen may be gone by the time the answer comes.
            if (view == null) return@loadFacultyMemberBroadcastDetail
            if (error == null) {
                this.broadcastMessage = message
                this.updateMessageUI()
            } else {
                this.showProgressHudErrorWithStatus(error)
            }
        }
    }

    fun loadData() {
        // Shares the id rule of loadMessage; on success the manager holds the new list and the
        // adapter is given it, and on failure the spinner still stops and the error is shown.
        BroadcastManager.getInstance(context!!.applicationContext).loadComments(this.broadcastMessage?.id ?: 0) {
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadComments
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (it == null) {
                this.adapter?.setNewData(BroadcastManager.getInstance(context!!.applicationContext).comments)
            } else {
                this.showProgressHudErrorWithStatus(it)
            }
        }

    }

    /**
     * Redraws the header from broadcastMessage; safe to call again after a reload, since each call
     * resets the attachment button and texts.
     */
    fun updateMessageUI() {

        // Null mediaUrls count as 0 attachments, so the button is hidden, while one URL or more
        // shows it.
        val attachments = broadcastMessage?.mediaUrls?.size ?: 0

        if (attachments > 0) {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.VISIBLE

            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.setOnClickListener {
                // The list is read at tap time, so after a reload the viewer opens the fetched
                // message's media rather than the media passed in.
                val images = ArrayList(broadcastMessage?.mediaUrls)

                val overlayView: LinearLayout = View.inflate(context, R.layout.overlay_qr_code, null) as LinearLayout

                // The overlay layout's first child is hidden, leaving the rest of the overlay over
                // the images.
                val closeButton: View = overlayView.getChildAt(0)

                closeButton.visibility = View.GONE

                ImageViewer.Builder(context, images)
                    .setOverlayView(overlayView)
                    .setStartPosition(0)
                    .show()
            }
        } else {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.broadcastTitleTextView).text = this.broadcastMessage?.title
        requireView().findViewById<TextView>(R.id.messageTextView)?.text = this.broadcastMessage?.message
        requireView().findViewById<TextView>(R.id.courseTitleTextView)?.text = this.broadcastMessage?.courseTitle
        // The pattern gives a four-digit year, month and day, then 24-hour time with seconds; a
        // null createdAt leaves the text null.
        requireView().findViewById<TextView>(R.id.sentDateTextView)?.text = this.broadcastMessage?.createdAt?.toString("yyyy-MM-dd HH:mm:ss")
    }

    /**
     * Finds the activity entry for this broadcast by id and the BROADCASTMESSAGE type and marks it
     * seen; if none is found nothing is sent, and the result callback is ignored.
     */
    fun updateSeen() {

        val manager = ActivitiesManager.getInstance(context!!.applicationContext)
        val activity = manager.getActivity(this.broadcastMessage?.id ?: 0, ActivityOutputModel.TypeEnum.BROADCASTMESSAGE)
        activity?.let { manager.updateSeenActivity (it.id) {} }

    }
}
