/*
 * Shows one course's excuses as a list that can be narrowed by search text and a waiting-only
 * radio choice. setUpUI builds the adapter from the manager's current data, wires item taps to
 * push a detail fragment, then starts a load. Every filter change and the load callback re-run
 * filterCourseExcuse with the shared searchText and state fields, so both filters always apply
 * together. course is read during setup: if it is null, the title is empty and loading uses id 0.
 */
package com.valnoren.fastattendance.facultymember.excuse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.excuse.adapters.FacultyMemberCourseExcuseRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseExcuseManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.StudentExecuseViewModel

import kotlinx.android.synthetic.main.fragment_faculty_member_course_excuses.*

class FacultyMemberCourseExcusesFragment : BaseFragment(), SearchView.OnQueryTextListener
{

    var adapter: FacultyMemberCourseExcuseRecyclerViewAdapter? = null
    // A null value applies no state filter; the radio group only ever sets WAITING or null.
    var state: StudentExecuseViewModel.SateEnum? = null
    var course: FacultyMemberCourseViewModel? = null

    // Read together with state by every filterCourseExcuse call, so the search text and the radio
    // choice combine.
    var searchText: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflateRootView(R.layout.fragment_faculty_member_course_excuses, inflater, container, savedInstanceState)
    }

    override fun setUpUI()
    {
        requireView().findViewById<TextView>(R.id.titleTextView).text = this.course?.title

        // The first list comes from whatever the manager already holds, before loadData returns.
        this.adapter = FacultyMemberCourseExcuseRecyclerViewAdapter(FacultyMemberCourseExcuseManager.getInstance(this.context!!.applicationContext).filterCourseExcuse(searchText, state))

        this.excuseRecyclerView.adapter = adapter
        this.excuseRecyclerView.layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)

        this.adapter?.setOnItemClickListener { _, _, position ->
            val excuse = this.adapter?.data?.get(position)
            val fragment = FacultyMemberExcuseDetailFragment()
            fragment.course = this.course
            fragment.excuse = excuse
            // The detail screen gets the course and the excuse at the tapped position.
            this.fragmentNavigation?.pushFragment(fragment)
        }

        backBarButton?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        // Any checked button other than waitingRadioButton clears the state filter, so picking
        // another option shows excuses in every state.
        this.filterByControl.setOnCheckedChangeListener { _, checkedId ->
            this.state = when (checkedId)
            {
                R.id.waitingRadioButton ->
                {
                    StudentExecuseViewModel.SateEnum.WAITING
                }
                else ->
                {
                    null
                }
            }
            adapter?.setNewData(FacultyMemberCourseExcuseManager.getInstance(this.context!!.applicationContext).filterCourseExcuse(searchText, state))
        }
        this.searchView?.setOnQueryTextListener(this)
        this.swipeContainer?.setOnRefreshListener { this.loadData() }
        // Turned on by hand because loadData is called directly here, not through the refresh
        // listener; the load callback turns it off.
        this.swipeContainer?.isRefreshing = true
        this.loadData()
    }

    // Reloads the course's excuses, then shows the filtered list or the error message
    fun loadData()
    {
        FacultyMemberCourseExcuseManager.getInstance(this.context!!.applicationContext).loadExcuseByCourse(this.course?.id ?: 0L) {
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadExcuseByCourse
            this.swipeContainer?.isRefreshing = false
            // A null result means the load worked, so the list is filtered again; otherwise the
            // value is the error text that is shown.
            if (it == null)
            {
                this.adapter?.setNewData(FacultyMemberCourseExcuseManager.getInstance(this.context!!.applicationContext).filterCourseExcuse(searchText, state))
            }
            else
            {
                this.showProgressHudErrorWithStatus(it)
            }
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean
    {
        this.searchText = query
        this.adapter?.setNewData(FacultyMemberCourseExcuseManager.getInstance(this.context!!.applicationContext).filterCourseExcuse(searchText, state))
        // Returning false lets the SearchView also run its default submit handling.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean
    {
        // Filtering runs on every keystroke, so a submit only repeats the same query.
        this.searchText = newText
        this.adapter?.setNewData(FacultyMemberCourseExcuseManager.getInstance(this.context!!.applicationContext).filterCourseExcuse(searchText, state))
        return false
    }

}
