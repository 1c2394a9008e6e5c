/*
 * Shows a course's polls to a student in a pull-to-refresh list, and tapping a poll opens its
 * detail screen. setUpUI wires the back button, builds the adapter from the polls the shared
 * StudentPollManager already holds, attaches it to the list, then turns the spinner on and calls
 * loadData. loadData asks the manager to load polls for the course's id. Its callback stops the
 * spinner, then either refills the adapter from the manager's updated list or shows the error.
 */
package com.valnoren.fastattendance.student.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.poll.adapters.PollsRecyclerViewAdapter
import com.valnoren.fastattendance.managers.student.StudentPollManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.PollOutputModel
import io.swagger.client.model.StudentCourseViewModel

class StudentPollsFragment: BaseFragment() {

    /**
     * Read by loadData for the course id and handed on to every detail screen opened from the
     * list.
     */
    var course: StudentCourseViewModel? = null
    var adapter: PollsRecyclerViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
                R.layout.fragment_student_polls,
                inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        val manager = StudentPollManager.getInstance(context!!.applicationContext)

        // The adapter starts from whatever polls the shared manager already holds, so earlier data
        // can show until loadData replaces it.
        adapter = PollsRecyclerViewAdapter(manager.polls)
        adapter?.setOnItemClickListener { adapter, view, position ->
            val poll = adapter!!.data[position] as PollOutputModel
            val detailFragment = StudentPollDetailFragment()
            detailFragment.pollId = poll.id
            detailFragment.course = this.course
            fragmentNavigation?.pushFragment(detailFragment)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.pollsRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(context,  LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.pollsRecyclerView)?.adapter = adapter

        val container =  requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        container?.setOnRefreshListener {
            loadData()
        }

        // Setting isRefreshing from code does not fire the refresh listener, so the first load is
        // started by the direct call below.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = true
        loadData()
    }

    fun loadData() {
        val manager = StudentPollManager.getInstance(context!!.applicationContext)
        // A null course requests polls for id 0.
        manager.loadPolls(course?.id ?: 0, { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPolls

            // The spinner stops on both success and failure.
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (error == null) {
                // The callback carries only an error, so the new list is read back from the
                // manager.
                adapter?.setNewData(manager.polls)
            }
            else {
                showProgressHudErrorWithStatus(error)
            }
        })
    }
}
