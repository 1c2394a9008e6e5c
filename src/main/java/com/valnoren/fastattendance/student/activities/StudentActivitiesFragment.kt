/*
 * Shows the student's activity feed, with data held by the shared ActivitiesManager singleton,
 * which this screen reads after every load and never copies. setUpUI wires everything: it
 * registers an "activities-updated" receiver, sets the Unseen/All filter on the manager, builds
 * the adapter and its listeners, then starts the first load. Pull to refresh and filter changes
 * call loadData, and reaching the list end calls onLoadMoreRequested, which pages through
 * loadMore. A tap opens a detail fragment chosen by the activity type, and a long press offers to
 * mark the item seen. The receiver is registered in setUpUI and removed in onDestroy, so those two
 * must stay paired.
 */
package com.valnoren.fastattendance.student.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastDetailFragment
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.books.BooksPrivateThreadDetailFragment
import com.valnoren.fastattendance.shared.events.EventsPrivateThreadDetailFragment
import com.valnoren.fastattendance.student.activities.adapters.StudentActivitiesRecyclerViewAdapter
import com.valnoren.fastattendance.student.communication.privatemessages.StudentPrivateMessageFragment
import com.valnoren.fastattendance.student.excuse.StudentCourseExcuseDetailFragment
import com.valnoren.fastattendance.student.poll.StudentPollDetailFragment
import com.valnoren.fastattendance.student.warning.StudentWarningsFragment

import info.hoang8f.android.segmented.SegmentedGroup

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.BroadcastMessageViewModel
import io.swagger.client.model.EventPrivateThreadViewModel
import io.swagger.client.model.PrivateThreadViewModel
import io.swagger.client.model.StudentCourseViewModel

import dorlatro.toStudentExcuseViewModel

/**
 * Serves as its own item click listener and load-more listener, so the adapter calls back into
 * onItemClick and onLoadMoreRequested.
 */
class StudentActivitiesFragment: BaseFragment(), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    // Activity Adapter.
    var adapter: StudentActivitiesRecyclerViewAdapter? = null

    // Activities updated receiver.
    val mMessageReceiver = object : BroadcastReceiver() {
        // Runs whenever anything posts "activities-updated" through LocalBroadcastManager, and
        // gives the adapter the manager's current list. Before setUpUI builds the adapter, the
        // null-safe call does nothing.
        override fun onReceive(context: Context, intent: Intent) {
            val activitiesManager = ActivitiesManager.getInstance(context.applicationContext)
            this@StudentActivitiesFragment.adapter?.setNewData(activitiesManager.activities)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
            R.layout.fragment_student_activities, inflater, container, savedInstanceState
        )
    }

    /**
     * Assumes the root view already exists, because every widget lookup here goes through
     * requireView().
     */
    override fun setUpUI() {
        // Add listeners.
        LocalBroadcastManager.getInstance(context!!.applicationContext).registerReceiver(
            mMessageReceiver, IntentFilter("activities-updated")
        )

        // Setup back button.
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // Select correct segmented group
        ActivitiesManager.getInstance(context!!.applicationContext).unseenOnly = true
        // The radio button is checked before the change listener is attached, so this initial
        // selection does not start a second load on top of the one at the end of this method.
        requireView().findViewById<SegmentedGroup>(R.id.filterByControl)?.check(R.id.unseenRadioButton)

        // Setup segmented control
        requireView().findViewById<SegmentedGroup>(R.id.filterByControl)?.setOnCheckedChangeListener { _, id ->
            val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
            // Every id other than allRadioButton means unseen only. For example, unseenRadioButton
            // gives true and allRadioButton gives false.
            activitiesManager.unseenOnly = id != R.id.allRadioButton
            // The spinner is turned on here and turned off in the loadData callback, on both
            // success and error.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
            loadData()
        }

        // Setup adapter.
        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        // An empty list is used when the manager has nothing loaded yet, so the adapter always
        // starts with a non-null list.
        adapter = StudentActivitiesRecyclerViewAdapter(activitiesManager.activities ?: arrayListOf())

        // Setup adapter click and long click listeners.
        adapter?.onItemClickListener = this
        // The position indexes the adapter's own data, and the cast expects every row to hold an
        // ActivityOutputModel.
        adapter?.setOnItemLongClickListener { self, _, position ->
            val activityOutputModel = self.data[position] as ActivityOutputModel

            // The dialog rows map to indices 0 and 1. Only index 0 is handled below, so choosing
            // Cancel (1) just closes the dialog.
            val items = arrayOf<CharSequence>(
                resources.getString(R.string.markSeen),
                resources.getString(R.string.cancel)
            )

            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(getString(R.string.deleteBroadcast))
            builder.setItems(items) { _, item ->
                if (item == 0) {
                    showProgressHudWithStatus(getString(R.string.updating))
                    val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
                    // The callback receives null on success or an error message on failure. The
                    // progress HUD is dismissed before the context check, so it is cleared in
                    // either case.
                    activitiesManager.updateSeenActivity(activityOutputModel.id) { error: String? ->
                        dismissProgressHud()
                        // The screen may be gone by the time the answer comes.
                        if (context == null) return@updateSeenActivity
                        if (error == null) {
                            showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
                            // The row's own model is flagged seen locally, and the manager's list
                            // is handed back to the adapter so the rows are redrawn.
                            activityOutputModel.setIsSeen(true)
                            adapter?.setNewData(
                                ActivitiesManager.getInstance(context!!.applicationContext).activities
                            )
                        } else showProgressHudErrorWithStatus(error)
                    }
                }
            }
            // Returning true consumes the long press, so no click follows it.
            builder.show()
            // Returning true consumes the long press, so no click follows it.
            true
        }

        // Setup adapter activity RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.activitiesRecyclerView)?.adapter = adapter
        // The adapter watches this RecyclerView and calls onLoadMoreRequested when the user
        // scrolls to the end of the list.
        adapter?.setOnLoadMoreListener(
            this, requireView().findViewById(R.id.activitiesRecyclerView)
        )

        // Setup recycler view layout
        requireView().findViewById<RecyclerView>(R.id.activitiesRecyclerView)?.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Setup the pull to refresh activity RecyclerView.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            // A pull gesture reloads from the first page. The swipe layout turns its own spinner
            // on, and loadData turns it off.
            loadData()
        }

        // Set refreshing state.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        // Load data.
        loadData()
    }

    /**
     * Requests the first page through loadPagedActivities. The callback clears the spinner, then
     * either passes the manager's list to the adapter when the All filter is active, or shows the
     * error.
     */
    fun loadData() {
        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        activitiesManager.loadPagedActivities { error: String? ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPagedActivities
            // This runs only after the context check, so the fragment is still attached when
            // rootView is used.
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (error == null) {
                if (!activitiesManager.unseenOnly){
                    adapter?.setNewData(
                        ActivitiesManager.getInstance(context!!.applicationContext).activities
                    )
                }
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    /**
     * Requests the next page through loadMorePagedActivities, and then handles the result the same
     * way loadData does.
     */
    fun loadMore() {
        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        activitiesManager.loadMorePagedActivities { error: String? ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadMorePagedActivities
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (error == null) {
                if (!activitiesManager.unseenOnly){
                    adapter?.setNewData(
                        ActivitiesManager.getInstance(context!!.applicationContext).activities
                    )
                }
            } else {
                // Puts the adapter's load-more footer into its failed state, so the adapter does
                // not treat the page as loaded.
                adapter?.loadMoreFail()
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    /**
     * A missing resultMetadata or a null hasNextPage counts as no next page. In that case
     * loadMoreEnd tells the adapter to stop asking for more.
     */
    override fun onLoadMoreRequested() {
        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        val hasNextPage = activitiesManager.resultMetadata?.hasNextPage ?: false
        if (hasNextPage) {
            loadMore()
        } else {
            adapter?.loadMoreEnd()
        }
    }

    /**
     * Chooses a destination from the activity type and fills each new fragment with fresh view
     * models that carry only ids. Any type not matched below does nothing.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val activityOutputModel = adapter?.data?.get(position) as ActivityOutputModel

        if (activityOutputModel.type == ActivityOutputModel.TypeEnum.PRIVATEMESSAGE) {
            val privateMessageFragment = StudentPrivateMessageFragment()
            privateMessageFragment.courseId = activityOutputModel.courseId
            privateMessageFragment.conversationId = activityOutputModel.conversationId

            // Push private message view controller.
            fragmentNavigation?.pushFragment(privateMessageFragment)
        } else if (activityOutputModel.type == ActivityOutputModel.TypeEnum.MENTIONONBROADCASTMESSAGE) {
            // A mention and a plain broadcast both open the same broadcast detail screen, keyed by
            // broadcastMessageId.
            val broadcastDetailFragment = FacultyMemberBroadcastDetailFragment()
            val broadcastMessage = BroadcastMessageViewModel()
            broadcastMessage.id = activityOutputModel.broadcastMessageId
            broadcastDetailFragment.broadcastMessage = broadcastMessage

            // Push broadcast detail view controller.
            fragmentNavigation?.pushFragment(broadcastDetailFragment)
        } else if (activityOutputModel.type == ActivityOutputModel.TypeEnum.BROADCASTMESSAGE) {
            val broadcastDetailFragment = FacultyMemberBroadcastDetailFragment()
            val broadcastMessage = BroadcastMessageViewModel()
            broadcastMessage.id = activityOutputModel.broadcastMessageId
            broadcastDetailFragment.broadcastMessage = broadcastMessage

            // Push broadcast detail view controller.
            fragmentNavigation?.pushFragment(broadcastDetailFragment)
        } else if (activityOutputModel.type == ActivityOutputModel.TypeEnum.EXCUSEREPLY) {
            val studentCourseExcuseDetailFragment = StudentCourseExcuseDetailFragment()
            // The excuse stays null when excuseReply is null, because of the safe call.
            studentCourseExcuseDetailFragment.excuse = activityOutputModel.excuseReply?.toStudentExcuseViewModel()

            // Push excuse detail view controller.
            fragmentNavigation?.pushFragment(studentCourseExcuseDetailFragment)
        } else if (activityOutputModel.type == ActivityOutputModel.TypeEnum.WARNINGMESSAGE) {
            // Push student warnings view controller.
            fragmentNavigation?.pushFragment(StudentWarningsFragment())
        } else if (activityOutputModel.type == ActivityOutputModel.TypeEnum.BOOKSPRIVATEMESSAGE) {
            val booksPrivateThreadDetailFragment = BooksPrivateThreadDetailFragment()
            val privateThread = PrivateThreadViewModel()
            // The books and events branches both take postPrivateThreadId but wrap it in different
            // view model types.
            privateThread.id = activityOutputModel.postPrivateThreadId
            booksPrivateThreadDetailFragment.privateThread = privateThread

            // Push books private thread view controller.
            fragmentNavigation?.pushFragment(booksPrivateThreadDetailFragment)
        } else if (activityOutputModel.type == ActivityOutputModel.TypeEnum.EVENTSPRIVATEMESSAGE) {
            val eventsPrivateThreadDetailFragment = EventsPrivateThreadDetailFragment()
            val privateThread = EventPrivateThreadViewModel()
            privateThread.id = activityOutputModel.postPrivateThreadId
            eventsPrivateThreadDetailFragment.privateThread = privateThread

            // Push events private thread view controller.
            fragmentNavigation?.pushFragment(eventsPrivateThreadDetailFragment)
        } else if (activityOutputModel.type == ActivityOutputModel.TypeEnum.POLL) {
            val studentPollDetailFragment = StudentPollDetailFragment()
            // The poll id is read from broadcastMessageId, and the course is passed with only its
            // id set.
            studentPollDetailFragment.pollId = activityOutputModel.broadcastMessageId
            val course = StudentCourseViewModel()
            course.id = activityOutputModel.courseId
            studentPollDetailFragment.course = course

            // Push poll detail view controller.
            fragmentNavigation?.pushFragment(studentPollDetailFragment)
        }
    }

    /**
     * Removes the receiver that setUpUI registered. The context!! assumes the fragment is still
     * attached at this point.
     */
    override fun onDestroy() {
        // Remove observers.
        LocalBroadcastManager.getInstance(context!!.applicationContext).unregisterReceiver(mMessageReceiver)

        // Call parent.
        super.onDestroy()
    }

}
