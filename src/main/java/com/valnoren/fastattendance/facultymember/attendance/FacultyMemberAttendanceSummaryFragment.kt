/*
 * Shows one course's attendance summary to a faculty member, with search, sort, share and
 * per-student actions. The list comes from the shared FacultyMemberAttendanceManager singleton:
 * the adapter starts with the manager's cached attendanceSummary, then loadData asks the manager
 * to reload it and refreshes the list when the callback fires. The fragment holds searchText and
 * sortBy, and every refresh path (sort control, search box, load callback, share button) passes
 * that pair to filteredAttendanceSummary, so all of them show the same view of the data. course
 * must be set before setUpUI runs, because it is force-unwrapped there.
 */
package com.valnoren.fastattendance.facultymember.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.attendance.adapters.FacultyMemberAttendanceSummaryRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.warning.FacultyMemberSendWarningFragment
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberAttendanceManager
import com.valnoren.fastattendance.shared.BaseFragment
import info.hoang8f.android.segmented.SegmentedGroup
import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberAttendanceSummaryFragment : BaseFragment(), SearchView.OnQueryTextListener {

    var course: FacultyMemberCourseViewModel? = null

    var searchText: String? = null

    var adapter: FacultyMemberAttendanceSummaryRecyclerViewAdapter? = null
    /**
     * Holds only "id" or "name". The default "id" matches the radio button checked when the
     * control is set up.
     */
    var sortBy: String = "id"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflateRootView(
        R.layout.fragment_faculty_member_attendance_summary,
        inflater,
        container,
        savedInstanceState
    )

    override fun setUpUI() {

        // filter By Control
        requireView().findViewById<SegmentedGroup>(R.id.filterByControl).check(
            R.id.idRadioButton
        )
        // The listener is attached after the initial check, so that check does not trigger a
        // re-filter.
        requireView().findViewById<SegmentedGroup>(R.id.filterByControl).setOnCheckedChangeListener { _, checkedId ->
            this.sortBy = if (checkedId == R.id.idRadioButton) {
                "id"
            } else {
                "name"
            }

            adapter?.setNewData(
                FacultyMemberAttendanceManager.getInstance(context!!.applicationContext)
                    .filteredAttendanceSummary(
                        searchText,
                        sortBy
                    ))
        }

        // attendance summary
        val attendanceSummary = FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).attendanceSummary
        // The adapter is first filled with the unfiltered, cached summary from the manager. This
        // is whatever the manager held before the reload in loadData finishes.
        adapter = FacultyMemberAttendanceSummaryRecyclerViewAdapter(
            attendanceSummary,
            this.course!!
        )
        // A missing course id or student id is passed on as 0.
        adapter?.sendWarningHandler = { item ->
            val fragment = FacultyMemberSendWarningFragment()
            fragment.courseId = this.course?.id ?: 0
            fragment.studentId = item.studentId ?: 0
            fragment.studentName = item.studentName
            fragment.universityId = item.studentUniversityId

            fragmentNavigation?.pushFragment(fragment)
        }

        adapter?.viewDetailHandler = { item ->
            val fragment = FacultyMemberStudentAttendanceSummaryFragment()
            fragment.courseId = this.course?.id ?: 0
            fragment.studentId = item.studentId ?: 0
            fragment.studentName = item.studentName
            fragment.universityId = item.studentUniversityId

            fragmentNavigation?.pushFragment(fragment)
        }

        requireView().findViewById<RecyclerView>(R.id.attendanceRecyclerView).layoutManager = LinearLayoutManager(
            context,
            RecyclerView.VERTICAL,
            false
        )

        requireView().findViewById<RecyclerView>(R.id.attendanceRecyclerView).adapter = adapter

        // Leaves this screen by popping it from the navigation stack.
        requireView().findViewById<ImageView>(R.id.backBarButton).setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
            val fragment = FacultyMemberShareAttendanceSummaryFragment()
            fragment.course = this.course
            // Passes the filtered list, so the shared content matches the search and sort
            // currently on screen.
            fragment.attendanceSummary =
                FacultyMemberAttendanceManager.getInstance(context!!.applicationContext)
                    .filteredAttendanceSummary(
                        searchText,
                        sortBy
                    )

            fragmentNavigation?.pushFragment(fragment)
        }

        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(this)
        // A pull-to-refresh runs the same reload as opening the screen.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            loadData()
        }

        // The spinner is turned on in code because this first load is not started by a swipe.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        // Shows the cached count at once, before the reload answers.
        refreshCount()
        loadData()
    }

    fun refreshCount() {
        // Counts the full summary, not the filtered list. Typing a search therefore does not
        // change this number.
        requireView().findViewById<TextView>(R.id.countTextView).text =
            FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).attendanceSummary.size.toString()
    }

    fun loadData() {
        // Without a course, the reload is asked for course id 0.
        FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).loadAttendanceSummary(
            this.course?.id ?: 0
        ) { errorMessage ->
            // The screen may be gone by the time the answer comes.
            if (view == null) return@loadAttendanceSummary
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            // The count is refreshed even when the load fails, so it always reflects whatever the
            // manager now holds.
            refreshCount()

            // a null message means the summary was loaded successfully
            if (errorMessage == null) {
                adapter?.setNewData(
                    FacultyMemberAttendanceManager.getInstance(context!!.applicationContext)
                        .filteredAttendanceSummary(
                            searchText,
                            sortBy
                        ))
            } else {
                // On failure the adapter keeps its previous data.
                showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        this.searchText = query

        adapter?.setNewData( FacultyMemberAttendanceManager.getInstance(
            this.context!!.applicationContext
        )
            .filteredAttendanceSummary(this.searchText, sortBy))

        // Returning false lets the SearchView also run its default submit handling.
        return false
    }

    /**
     * Filters on every keystroke. An empty or cleared query is passed to the manager's filter as
     * it is.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        this.searchText = newText

        adapter?.setNewData( FacultyMemberAttendanceManager.getInstance(
            this.context!!.applicationContext
        )
            .filteredAttendanceSummary(this.searchText, sortBy))

        return false
    }
}
