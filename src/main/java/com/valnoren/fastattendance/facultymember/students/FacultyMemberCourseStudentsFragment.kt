/*
 * Shows a course's students in a list that can be searched, sorted by id or name, opened, deleted
 * after confirmation, added to, and refreshed by swiping. All data comes from the shared
 * FacultyMemberStudentManager: loadStudents fetches the course's students, and filteredStudents
 * builds the list the adapter shows from the current searchText and sortBy. setUpUI wires every
 * view and starts the first load. loadData, onResume and the search and sort handlers each replace
 * the adapter's data with a newly filtered list. Manager callbacks return early when context is
 * null, so a late reply does not touch a detached fragment.
 */
package com.valnoren.fastattendance.facultymember.students

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.students.adapters.FacultyMemberStudentRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberStudentManager
import com.valnoren.fastattendance.shared.BaseFragment

import info.hoang8f.android.segmented.SegmentedGroup

import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.StudentViewModel

class FacultyMemberCourseStudentsFragment : BaseFragment(),
        SearchView.OnQueryTextListener {

    /**
     * Set by the caller before the fragment is shown. Its title fills the header, and its id goes
     * with every load and delete, with 0 sent when course or its id is null.
     */
    var course: FacultyMemberCourseViewModel? = null

    var adapter: FacultyMemberStudentRecyclerViewAdapter? = null
    /**
     * Filter state read by every filteredStudents call, so a new search keeps the chosen sort and
     * a new sort keeps the current search.
     */
    var searchText: String? = null
    /**
     * Holds "id" or "name", and only the segmented sort control changes it.
     */
    var sortBy = "id"


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return this.inflateRootView(R.layout.fragment_faculty_member_course_students, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<TextView>(R.id.titleTextView).text = this.course?.title

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@FacultyMemberCourseStudentsFragment.fragmentNavigation?.popFragment()
            }
        })

        // The adapter starts with whatever the manager already holds, which may be empty; the
        // loadData call at the end of setUpUI later replaces it.
        this.adapter = FacultyMemberStudentRecyclerViewAdapter(FacultyMemberStudentManager.getInstance(this.context!!.applicationContext).filteredStudents(this.searchText, this.sortBy))
        this.adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The cast assumes the adapter holds only StudentViewModel items, which is what
                // filteredStudents supplies everywhere in this class.
                val student = adapter.data[position] as StudentViewModel

                val fragment = FacultyMemberStudentProfileFragment()
                fragment.course = this@FacultyMemberCourseStudentsFragment.course
                fragment.student = student
                this@FacultyMemberCourseStudentsFragment.fragmentNavigation?.pushFragment(fragment)
            }
        })

        this.adapter?.setOnItemLongClickListener(object : BaseQuickAdapter.OnItemLongClickListener {
            override fun onItemLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int): Boolean {
                val student = adapter.data[position] as StudentViewModel

                AlertDialog.Builder(this@FacultyMemberCourseStudentsFragment.activity!!, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(resources.getString(R.string.deleteStudent))
                        .setMessage(String.format(resources.getString(R.string.deleteConfirmation), student.name))
                        .setPositiveButton(android.R.string.yes, { dialog, which ->
                            this@FacultyMemberCourseStudentsFragment.showProgressHudWithStatus(this@FacultyMemberCourseStudentsFragment.getString(R.string.deleting))

                            // A missing student or course id is sent as 0. On success the list is
                            // reloaded through loadData rather than edited in place, so both the
                            // list and the count come from the manager's fresh data.
                            FacultyMemberStudentManager.getInstance(this@FacultyMemberCourseStudentsFragment.context!!.applicationContext).remove(student.id ?: 0, this@FacultyMemberCourseStudentsFragment.course?.id ?: 0) { errorMessage ->
                                this@FacultyMemberCourseStudentsFragment.dismissProgressHud()
                                // The screen may be gone by the time the answer comes.
                                if (this@FacultyMemberCourseStudentsFragment.context == null) return@remove

                                if (errorMessage != null) {
                                    this@FacultyMemberCourseStudentsFragment.showProgressHudErrorWithStatus(errorMessage)
                                } else {
                                    this@FacultyMemberCourseStudentsFragment.showProgressHudSuccessWithStatus(this@FacultyMemberCourseStudentsFragment.getString(R.string.deletedSuccessfully))

                                    this@FacultyMemberCourseStudentsFragment.loadData()
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, { dialog, which -> })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()

                // Returning true marks the long press as handled.
                return true
            }
        })

        this.requireView().findViewById<RecyclerView>(R.id.studentsRecyclerView).adapter = this.adapter
        this.requireView().findViewById<RecyclerView>(R.id.studentsRecyclerView).layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)

        this.requireView().findViewById<SearchView>(R.id.searchView)?.setOnQueryTextListener(this)

        this.requireView().findViewById<SegmentedGroup>(R.id.sortByControl)?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Any checked id other than idRadioButton selects "name", so each additional
                // segment would also sort by name.
                this@FacultyMemberCourseStudentsFragment.sortBy = if (checkedId == R.id.idRadioButton) "id" else "name"

                // Re-sorts the manager's current data without calling loadStudents, so no request
                // is made.
                this@FacultyMemberCourseStudentsFragment.adapter?.setNewData(FacultyMemberStudentManager.getInstance(this@FacultyMemberCourseStudentsFragment.context!!.applicationContext).filteredStudents(this@FacultyMemberCourseStudentsFragment.searchText, this@FacultyMemberCourseStudentsFragment.sortBy))
            }
        })

        this.requireView().findViewById<ImageButton>(R.id.addButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val fragment = FacultyMemberAddStudentFragment()
                fragment.course = this@FacultyMemberCourseStudentsFragment.course
                this@FacultyMemberCourseStudentsFragment.fragmentNavigation?.pushFragment(fragment)
            }
        })

        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                this@FacultyMemberCourseStudentsFragment.loadData()
            }
        })

        // Attaching the refresh listener does not show the spinner, so it is switched on here by
        // hand; the loadData callback switches it off.
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        this.loadData()
    }

    fun loadData() {
        // The callback receives null on success and an error message on failure; the data itself
        // is then read back from the manager.
        FacultyMemberStudentManager.getInstance(this.context!!.applicationContext).loadStudents(this.course?.id ?: 0) { errorMessage ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadStudents
            // The spinner is stopped on both success and error, before the branch.
            this@FacultyMemberCourseStudentsFragment.rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (errorMessage == null) {
                this@FacultyMemberCourseStudentsFragment.adapter?.setNewData(FacultyMemberStudentManager.getInstance(this@FacultyMemberCourseStudentsFragment.context!!.applicationContext).filteredStudents(this@FacultyMemberCourseStudentsFragment.searchText, this@FacultyMemberCourseStudentsFragment.sortBy))

                // The count comes from manager.students, the unfiltered list, so it stays the same
                // while a search narrows the visible rows.
                this@FacultyMemberCourseStudentsFragment.rootView!!.findViewById<TextView>(R.id.countTextView)?.text = FacultyMemberStudentManager.getInstance(this@FacultyMemberCourseStudentsFragment.context!!.applicationContext).students?.count().toString()
            } else {
                this@FacultyMemberCourseStudentsFragment.showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

    /**
     * Rebuilds the list from the manager's cached data without a network call, so returning from a
     * pushed screen shows what the manager now holds. The count is updated only when students is
     * non-null.
     */
    override fun onResume() {
        super.onResume()
        val manager = FacultyMemberStudentManager.getInstance(this.context!!.applicationContext)
        this.adapter?.setNewData(manager.filteredStudents(this.searchText, this.sortBy))
        manager.students?.let { this.requireView().findViewById<TextView>(R.id.countTextView)?.text = it.count().toString() }
    }

    /**
     * Applies the submitted query with the current sort. Returning false leaves the SearchView's
     * default submit handling in place.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        this.searchText = query
        this.adapter?.setNewData(FacultyMemberStudentManager.getInstance(this.context!!.applicationContext).filteredStudents(this.searchText, this.sortBy))
        return false
    }

    /**
     * Filters on every keystroke, so the list follows the text as it is typed. Clearing the field
     * passes the empty or null text straight to filteredStudents.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        this.searchText = newText
        this.adapter?.setNewData(FacultyMemberStudentManager.getInstance(this.context!!.applicationContext).filteredStudents(this.searchText, this.sortBy))
        return false
    }
}
