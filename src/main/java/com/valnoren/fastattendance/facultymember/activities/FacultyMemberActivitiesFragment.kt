/*
 * Shows the faculty member's activity feed from the shared ActivitiesManager as a paged list with
 * pull-to-refresh, filtered to unseen or all entries. setUpUI registers a local receiver for
 * "activities-updated", wires the back button, the filter control, the adapter and the swipe
 * container, and then starts the first load. loadData and loadMore ask the manager for pages and
 * copy its activities list into the adapter. A long press can mark an entry seen, and a tap opens
 * a detail screen chosen by the activity type. The receiver registered in setUpUI is removed in
 * onDestroy, so those two calls must stay paired.
 */
package com.valnoren.fastattendance.facultymember.activities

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
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.activities.adapters.FacultyMemberActivitiesRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastDetailFragment
import com.valnoren.fastattendance.facultymember.communication.privatemessages.FacultyMemberPrivateMessageFragment
import com.valnoren.fastattendance.facultymember.excuse.FacultyMemberExcuseDetailFragment
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.books.BooksPrivateThreadDetailFragment
import com.valnoren.fastattendance.shared.events.EventsPrivateThreadDetailFragment

import info.hoang8f.android.segmented.SegmentedGroup

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.BroadcastMessageViewModel
import io.swagger.client.model.EventPrivateThreadViewModel
import io.swagger.client.model.PrivateThreadViewModel

import dorlatro.toFacultyMemberCourseViewModel
import dorlatro.toStudentExcuseViewModel

/**
 * Implements the adapter's item-click and load-more interfaces, so the adapter calls back into
 * onItemClick and onLoadMoreRequested.
 */
class FacultyMemberActivitiesFragment: BaseFragment(), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Created in setUpUI; every use goes through ?., so a broadcast or callback that arrives
     * before setup does nothing.
     */
    var adapter: FacultyMemberActivitiesRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_activities, inflater, container, savedInstanceState)
    }

    // MARK: - Properties

    val mMessageReceiver: BroadcastReceiver = object: BroadcastReceiver() {

        // Any "activities-updated" broadcast replaces the list with the manager's current
        // activities, whichever filter is selected.
        override fun onReceive(context: Context, intent: Intent) {
            // Handle received broadcast message
            val manager = ActivitiesManager.getInstance(context.applicationContext)
            adapter?.setNewData(manager.activities)
        }
    }

    // MARK: - Setup UI

    override fun setUpUI() {
        // Registered on the application context with the same LocalBroadcastManager instance that
        // onDestroy unregisters from.
        LocalBroadcastManager.getInstance(context!!.applicationContext)
                .registerReceiver(mMessageReceiver,
                        IntentFilter("activities-updated"))

        // Views are looked up as nullable, so a layout without this id skips the wiring instead of
        // crashing.
        requireView().findViewById<ImageView?>(R.id.backBarButton)?.let { backButton ->
            backButton.setOnClickListener {
                fragmentNavigation?.popFragment()
            }
        }

        // Sets the default filter to unseen. The checked-change listener is attached only at the
        // next block, so this check() does not trigger a reload.
        requireView().findViewById<SegmentedGroup?>(R.id.filterByControl)?.let { segmentedControl ->
            ActivitiesManager.getInstance(context!!.applicationContext).unseenOnly = true
            segmentedControl.check(R.id.unseenRadioButton)
        }

        requireView().findViewById<SegmentedGroup?>(R.id.filterByControl)?.let { segmentedControl ->
            segmentedControl.setOnCheckedChangeListener { _, id ->
                ActivitiesManager.getInstance(context!!.applicationContext).unseenOnly = (id != R.id.allRadioButton)
                requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.let { swipeContainer ->
                    swipeContainer.isRefreshing = true
                }
                // Reloads from the first page so the new filter applies to the whole list.
                loadData()
            }
        }

        // Starts with whatever list the manager already holds; it is replaced when loadData's
        // callback or the receiver runs.
        adapter = FacultyMemberActivitiesRecyclerViewAdapter(ActivitiesManager.getInstance(context!!.applicationContext).activities)
        adapter?.let {adapter ->
            adapter.onItemClickListener = this
            // The long press shows a two-item dialog. Index 0 marks the entry seen; index 1,
            // cancel, falls into the empty else branch.
            adapter.onItemLongClickListener = object: BaseQuickAdapter.OnItemLongClickListener {
                override fun onItemLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int): Boolean {
                    // Assumes every adapter item is an ActivityOutputModel.
                    val item = adapter.data[position] as ActivityOutputModel
                     val optionsStrings = arrayOf(resources.getString(R.string.markSeen), resources.getString(R.string.cancel))

                    val alertDialogBuilder = AlertDialog.Builder(activity!!)
                    alertDialogBuilder.setTitle(getString(R.string.deleteBroadcast))

                    alertDialogBuilder.setItems(optionsStrings) { _, which: Int ->
                        when (which) {
                            0 -> {
                                showProgressHudWithStatus(getString(R.string.updating))
                                // The server update is keyed by item.id. The progress HUD is
                                // dismissed before the context check, so it is cleared in every
                                // case.
                                ActivitiesManager.getInstance(context!!.applicationContext).updateSeenActivity(item.id) { err ->
                                    dismissProgressHud()
                                    // The screen may be gone by the time the answer comes.
                                    if (this@FacultyMemberActivitiesFragment.context == null) return@updateSeenActivity
                                    if (err == null) {
                                        showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
                                        // Flags the local item as seen and then refreshes the
                                        // adapter from the manager's list.
                                        item.isSeen = true
                                        this@FacultyMemberActivitiesFragment.adapter?.setNewData(ActivitiesManager.getInstance(context!!.applicationContext).activities)
                                    } else {
                                        showProgressHudErrorWithStatus(err)
                                    }
                                }
                            }
                            else -> { }
                        }
                    }

                    //show alertDialog
                    alertDialogBuilder.show()

                    // Returning true consumes the long press.
                    return true
                }
            }
        }

        requireView().findViewById<RecyclerView?>(R.id.activitiesRecyclerView)?.let { activitiesRecyclerView ->
            activitiesRecyclerView.adapter = adapter

            // Binds this fragment as the load-more listener for this RecyclerView, so scrolling
            // near the end calls onLoadMoreRequested.
            adapter?.setOnLoadMoreListener(this, activitiesRecyclerView)

            activitiesRecyclerView.layoutManager =  LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Pull-to-refresh goes through the same first-page load as the filter change.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.let { swipeContainer ->
            swipeContainer.setOnRefreshListener {
                loadData()
            }
        }

        // Shows the spinner for the initial load; loadData's callback turns it off.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.let { swipeContainer ->
            swipeContainer.isRefreshing = true
        }

        loadData()
    }

    /**
     * Requests the first page. The manager's unseenOnly flag, set by the filter control, is read
     * in the callback.
     */
    fun loadData() {
        val manager = ActivitiesManager.getInstance(context!!.applicationContext)
        manager.loadPagedActivities { err ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPagedActivities
            rootView!!.findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.let { swipeContainer ->
                swipeContainer.isRefreshing = false
            }
            if (err == null) {
                // With unseenOnly true, this callback leaves the adapter as it is. The list then
                // changes only through mMessageReceiver or the seen-update path.
                if (!manager.unseenOnly)
                    adapter?.setNewData(ActivitiesManager.getInstance(context!!.applicationContext).activities)
            } else {
                showProgressHudErrorWithStatus(err)
            }
        }
    }

    /**
     * Requests the next page. It mirrors loadData, except for how it reports failure to the
     * adapter.
     */
    fun loadMore() {
        val manager = ActivitiesManager.getInstance(context!!.applicationContext)
        manager.loadMorePagedActivities { err ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadMorePagedActivities
            rootView!!.findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.let { swipeContainer ->
                swipeContainer.isRefreshing = false
            }
            if (err == null) {
                if (!manager.unseenOnly)
                    adapter?.setNewData(ActivitiesManager.getInstance(context!!.applicationContext).activities)
            } else {
                // Tells the adapter the page failed, so its load-more footer leaves the loading
                // state as well as showing the error.
                adapter?.loadMoreFail()
                showProgressHudErrorWithStatus(err)
            }
        }
    }

    /**
     * Decides between fetching and ending the list.
     */
    override fun onLoadMoreRequested() {
        val manager = ActivitiesManager.getInstance(context!!.applicationContext)
        // Missing metadata or a null hasNextPage counts as false. For example, before any page has
        // arrived, resultMetadata is null, so loadMoreEnd is called.
        if (manager.resultMetadata?.hasNextPage ?: false) {
            loadMore()
        } else {
            adapter?.loadMoreEnd()
        }
    }

    // MARK: - onItemClick

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // The tapped item's type selects the destination screen; unknown types do nothing.
        val activity = adapter?.data?.get(position) as ActivityOutputModel
        when (activity.type) {
            // Opens the conversation using the activity's course and conversation ids.
            ActivityOutputModel.TypeEnum.PRIVATEMESSAGE -> {
                val destinationFragment = FacultyMemberPrivateMessageFragment()
                destinationFragment.courseId = activity.courseId
                destinationFragment.conversationId = activity.conversationId
                fragmentNavigation?.pushFragment(destinationFragment)
            }
            // Converts the nested excuse request and its course with the dorlatro extensions. A
            // null excuseRequest leaves both fields null.
            ActivityOutputModel.TypeEnum.EXCUSEREQUEST -> {
                val destinationFragment = FacultyMemberExcuseDetailFragment()
                destinationFragment.course = activity.excuseRequest?.course?.toFacultyMemberCourseViewModel()
                destinationFragment.excuse = activity.excuseRequest?.toStudentExcuseViewModel()
                fragmentNavigation?.pushFragment(destinationFragment)
            }
            // Comment and mention activities both open the broadcast detail with a view model that
            // carries only the message id.
            ActivityOutputModel.TypeEnum.COMMENTONBROADCASTMESSAGE -> {
                val destinationFragment = FacultyMemberBroadcastDetailFragment()
                val message = BroadcastMessageViewModel()
                message.id = activity.broadcastMessageId
                destinationFragment.broadcastMessage = message
                fragmentNavigation?.pushFragment(destinationFragment)
            }
            ActivityOutputModel.TypeEnum.MENTIONONBROADCASTMESSAGE -> {
                val destinationFragment = FacultyMemberBroadcastDetailFragment()
                val message = BroadcastMessageViewModel()
                message.id = activity.broadcastMessageId
                destinationFragment.broadcastMessage = message
                fragmentNavigation?.pushFragment(destinationFragment)
            }
            // Opens the books thread with a view model that carries only postPrivateThreadId.
            ActivityOutputModel.TypeEnum.BOOKSPRIVATEMESSAGE -> {
                val destinationFragment = BooksPrivateThreadDetailFragment()
                val thread = PrivateThreadViewModel()
                thread.id = activity?.postPrivateThreadId
                destinationFragment.privateThread = thread
                fragmentNavigation?.pushFragment(destinationFragment)
            }
            // Same as the books case, but with the events thread view model and detail screen.
            ActivityOutputModel.TypeEnum.EVENTSPRIVATEMESSAGE -> {
                val destinationFragment = EventsPrivateThreadDetailFragment()
                val thread = EventPrivateThreadViewModel()
                thread.id = activity?.postPrivateThreadId
                destinationFragment.privateThread = thread
                fragmentNavigation?.pushFragment(destinationFragment)
            }
            else -> {
                // do nothing
            }
        }
    }

    // MARK: - onDestroy

    override fun onDestroy() {
        // Removes the receiver registered in setUpUI before the fragment is destroyed.
        LocalBroadcastManager.getInstance(context!!.applicationContext)
                .unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
