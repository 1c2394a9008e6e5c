/*
 * Lists a course's polls for a faculty member and lets them open, create or delete one. setUpUI
 * wires the buttons, builds the adapter from the poll manager's cached list and starts a first
 * load. loadData asks the manager to fetch polls for course, then copies the manager's polls into
 * the adapter. The manager singleton holds the list this screen shows, so each refresh and delete
 * re-reads it from there instead of editing rows locally.
 */
package com.valnoren.fastattendance.facultymember.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.poll.adapters.PollsRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberPollManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.PollOutputModel

class FacultyMemberPollsFragment : BaseFragment() {

    /**
     * Null until setUpUI builds it; loadData's callback uses a safe call, so a result arriving
     * while it is null is not shown.
     */
    var adapter: PollsRecyclerViewAdapter? = null
    /**
     * Set by whoever pushes this screen; its id picks which polls load and it is handed on to the
     * detail screen. When null, polls are requested with id 0.
     */
    var course: FacultyMemberCourseViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_polls, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        view?.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        view?.findViewById<ImageButton>(R.id.createPollButton)?.setOnClickListener {
            val fragment = FacultyMemberCreatePollFragment()
            fragmentNavigation?.pushFragment(fragment)
        }

        // Starts from whatever polls the manager already holds, so an earlier list shows at once
        // while loadData fetches fresh data.
        val polls = FacultyMemberPollManager.getInstance(context!!.applicationContext).polls

        adapter = PollsRecyclerViewAdapter(polls)

        // Here adapter is the listener's own parameter, shadowing the field; the row at index is
        // cast to PollOutputModel.
        adapter?.setOnItemClickListener { adapter, _, index ->
            val poll = adapter.data[index] as PollOutputModel

            val fragment = FacultyMemberPollDetailFragment()
            fragment.pollId = poll.id
            fragment.course = course

            fragmentNavigation?.pushFragment(fragment)
        }

        // A long press asks for confirmation before deleting; the dialog's no button only closes
        // it.
        adapter?.setOnItemLongClickListener { adapter, _, index ->
            val poll = adapter.data[index] as PollOutputModel

            // The poll's description fills the placeholder in the confirmation text.
            val message = String.format(this.resources.getString(R.string.deleteConfirmation), poll.description)

            AlertDialog.Builder(this.activity!!, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(this.resources.getString(R.string.deletePoll))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        showProgressHudWithStatus(this.resources.getString(R.string.deleting))

                        // A poll with no id is sent as 0. The callback gets null on success or a
                        // message to show on failure.
                        FacultyMemberPollManager.getInstance(context!!.applicationContext).deletePoll(poll.id ?: 0L) { errorMessage ->
                            dismissProgressHud()

                            if (errorMessage == null) {
                                showProgressHudSuccessWithStatus(this.resources.getString(R.string.deletedSuccessfully))

                                // The list is re-read from the manager instead of removing the row
                                // here, so it matches whatever the manager holds after deleting.
                                val data = FacultyMemberPollManager.getInstance(activity!!.applicationContext).polls
                                adapter.setNewData(data)
                            }
                            else {
                                showProgressHudErrorWithStatus(errorMessage)
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.no) { _, _ ->

                    }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()

            // Returning true marks the long press as handled.
            true
        }

        view?.findViewById<RecyclerView>(R.id.pollsRecyclerView)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        view?.findViewById<RecyclerView>(R.id.pollsRecyclerView)?.adapter = adapter

        view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener { loadData() }

        // The spinner is turned on by hand for the first load, since setting the listener does not
        // start a refresh; loadData's callback turns it off on success and failure alike.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back from a screen pushed on top, the polls load again, so one made or changed there shows.
        val returning = viewIsCreated
        super.onViewCreated(view, savedInstanceState)
        // returning was read before super ran, so this check uses the flag's value from before
        // this call.
        if (returning) loadData()
    }

    fun loadData() {
        val pollManager = FacultyMemberPollManager.getInstance(context!!.applicationContext)
        // The spinner is cleared in both branches; on success the adapter gets the manager's
        // refreshed polls list, not a value passed to the callback.
        pollManager.loadPolls(course?.id ?: 0L) { errorMessage ->
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

                    if (errorMessage == null) {
                        adapter?.setNewData(pollManager.polls)
                    }
                    else {
                        showProgressHudErrorWithStatus(errorMessage)
                    }
                }
    }

}
