/*
 * Shows the warnings for one faculty-member course, with search filtering, pull-to-refresh and
 * long-press deletion. setUpUI first fills the adapter from the warnings the manager already
 * holds, filtered, then calls loadData, which fetches the course's warnings and re-reads the
 * filtered list into the adapter. filterText is shared state: the search callbacks store it, and
 * every reload reuses it, so a refresh keeps the active filter. Deleting a warning goes through a
 * confirmation dialog and then calls loadData again.
 */
package com.valnoren.fastattendance.facultymember.warning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.warning.adapters.FacultyMemberCourseWarningsRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberWarningManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.WarningViewModel

class FacultyMemberCourseWarningFragment: BaseFragment(), SearchView.OnQueryTextListener {

    /**
     * If this is still null when loadData runs, the manager is asked for course id 0.
     */
    var course: FacultyMemberCourseViewModel? = null

    var adapter: FacultyMemberCourseWarningsRecyclerViewAdapter? = null

    /**
     * The last text reported by the search view, or null before any is reported. loadData reuses
     * it after each fetch.
     */
    var filterText: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_course_warning, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // This uses whatever the manager holds before any load finishes. loadData replaces it once
        // loadWarningsByCourse answers.
        val warnings = FacultyMemberWarningManager.getInstance(context!!.applicationContext).filterCourseWarnings(filterText)

        adapter = FacultyMemberCourseWarningsRecyclerViewAdapter(warnings)
        requireView().findViewById<RecyclerView>(R.id.warningsRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
        requireView().findViewById<RecyclerView>(R.id.warningsRecyclerView).adapter = adapter

        // Long press asks for confirmation and deletes the warning
        adapter?.setOnItemLongClickListener { adapter, _, position ->

            val model: WarningViewModel = adapter.data[position] as WarningViewModel

            // The student's university id is the format argument of the deleteConfirmation text.
            val questionDeleteText = String.format(resources.getString(R.string.deleteConfirmation), model.student.universityId)

            AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(resources.getString(R.string.deleteWarning))
                .setMessage(questionDeleteText)
                .setPositiveButton(android.R.string.yes, {
                        _, _ ->  showProgressHudWithStatus(resources.getString(R.string.deleting))

                    // The callback gets null on success; otherwise it gets the error, which goes
                    // to the error HUD.
                    FacultyMemberWarningManager.getInstance(context!!.applicationContext).deleteWarning(model.id) {
                        error ->
                        dismissProgressHud()
                        if (error == null) {
                            showProgressHudSuccessWithStatus(resources.getString(R.string.deletedSuccessfully))
                            // Reloading removes the deleted warning from the list and reapplies
                            // the current filter.
                            loadData()
                        } else {
                            showProgressHudErrorWithStatus(error)
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, {_, _ -> run { }})
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()

            // Returning false reports the long press as not consumed.
            false
        }

        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(this)

        requireView().findViewById<ImageView>(R.id.backBarButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                fragmentNavigation?.popFragment()
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }
        })
        // The spinner is turned on before the first fetch. loadData's callback turns it off on
        // both success and error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        loadData()
    }

    fun loadData() {
        // On success the callback receives no data. The rows are re-read from the manager through
        // filterCourseWarnings.
        FacultyMemberWarningManager.getInstance(context!!.applicationContext).loadWarningsByCourse(course?.id ?: 0) {
                error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadWarningsByCourse
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (error == null) {
                adapter?.setNewData(FacultyMemberWarningManager.getInstance(context!!.applicationContext).filterCourseWarnings(filterText))
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    /**
     * Search filters in memory through the manager without a new fetch. Returning false leaves the
     * default submit handling to the SearchView.
     */
    override fun onQueryTextSubmit(filterText: String?): Boolean {
        this.filterText = filterText
        adapter?.setNewData(FacultyMemberWarningManager.getInstance(context!!.applicationContext).filterCourseWarnings(filterText))
        return false
    }

    /**
     * Every keystroke refilters immediately with the same logic as submit, and the text is stored
     * for later reloads.
     */
    override fun onQueryTextChange(filterText: String?): Boolean {
        this.filterText = filterText
        adapter?.setNewData(FacultyMemberWarningManager.getInstance(context!!.applicationContext).filterCourseWarnings(filterText))
        return false
    }
}
