/*
 * Shows one course's attendance for a student: a horizontal row of summary chips with per-state
 * counts, and a vertical list of attendance lines that the chips filter. StudentAttendanceManager
 * holds the loaded data. loadData asks it to fetch the course, then updateFilter rebuilds the
 * chips from its summary and the list is re-queried through filteredAttendanceLines. The chip tap
 * handler and updateFilter share filterState and a fixed chip order, so chip positions always map
 * to the same states. Tapping an absent line opens the excuse screen.
 */
package com.valnoren.fastattendance.student.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.student.StudentAttendanceManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.attendance.adapters.StudentAttendanceFilterRecyclerViewAdapter
import com.valnoren.fastattendance.student.attendance.adapters.StudentAttendancesRecyclerViewAdapter

import io.swagger.client.model.StudentAttendanceLine
import io.swagger.client.model.StudentAttendanceViewModel
import io.swagger.client.model.StudentCourseViewModel

import kotlinx.android.synthetic.main.fragment_student_attendance_detail.*

class StudentAttendanceDetailFragment : BaseFragment() {

    // Supplies the header title and the id passed to loadAttendance; if it is null the request
    // uses id 0.
    var course: StudentCourseViewModel? = null

    var attendanceFilterAdapter: StudentAttendanceFilterRecyclerViewAdapter? = null
    // The filter adapter holds this same list instance, so updateFilter clears and refills it in
    // place rather than replacing it.
    var attendanceSummary = ArrayList<StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter>()

    var attendanceLinesAdapter: StudentAttendancesRecyclerViewAdapter? = null
    // Null means no filtering; otherwise its string form is what the manager filters lines by.
    var filterState: StudentAttendanceLine.StateEnum? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_attendance_detail, inflater, container, savedInstanceState)
    }

    // Both adapters must exist before loadData runs, because the load callback pushes new data
    // into them.
    override fun setUpUI() {
        titleTextView?.text = course?.title

        backBarButton?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        refreshButton?.setOnClickListener {
            loadData()
        }

        attendanceFilterAdapter = StudentAttendanceFilterRecyclerViewAdapter(attendanceSummary)
        summaryRecyclerView?.adapter = attendanceFilterAdapter
        summaryRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        attendanceFilterAdapter?.setOnItemClickListener { adapter, view, position ->
            attendanceFilterAdapter?.selected = position

            // Positions follow the order chips are added in updateFilter; for example, tapping
            // position 2 ("A") filters to ABSENT, and any position past 6 falls back to showing
            // all lines.
            filterState = when (position) {
                0 -> null
                1 -> StudentAttendanceLine.StateEnum.PRESENT
                2 -> StudentAttendanceLine.StateEnum.ABSENT
                3 -> StudentAttendanceLine.StateEnum.LATE
                4 -> StudentAttendanceLine.StateEnum.LEFTEARLY
                5 -> StudentAttendanceLine.StateEnum.LATEANDLEFTEARLY
                6 -> StudentAttendanceLine.StateEnum.EXECUSE
                else -> null
            }

            // Re-queries the manager's cached lines, so changing filters needs no network call.
            attendanceLinesAdapter?.setNewData(StudentAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(filterState?.toString()))
            // Hands the same summary list back after changing selected so the chip row is given
            // data again.
            attendanceFilterAdapter?.setNewData(attendanceSummary)
        }

        // Built from whatever the manager already holds before the first load finishes; a null
        // result becomes an empty list.
        val list = StudentAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(filterState?.toString())
        attendanceLinesAdapter = StudentAttendancesRecyclerViewAdapter(list ?: listOf())
        attendanceLinesAdapter?.setOnItemClickListener { adapter, view, position ->
            val line = adapter.data[position] as StudentAttendanceLine
            // Only absences can be excused
            if (line.state == StudentAttendanceLine.StateEnum.ABSENT) {
                val fragment = StudentAttendanceExcuseFragment()
                fragment.attendanceLine = line
                fragmentNavigation?.pushFragment(fragment)
            }
        }
        attendanceRecyclerView?.adapter = attendanceLinesAdapter
        attendanceRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Pull to refresh
        swipeContainer?.setOnRefreshListener {
            loadData()
        }
        // Shows the spinner for the initial load; the loadData callback turns it off.
        swipeContainer?.isRefreshing = true

        // Initial load
        loadData()
    }

    // Used by the initial load, the refresh button and pull-to-refresh; all results arrive through
    // the single callback below.
    fun loadData() {
        StudentAttendanceManager.getInstance(context!!.applicationContext).loadAttendance(course?.id ?: 0) { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadAttendance
            // Cleared on both success and error so the spinner never stays on.
            swipeContainer?.isRefreshing = false

            if (error == null) {
                // This resets filterState to null, so the refresh below always shows all lines
                // even if a chip was selected before.
                updateFilter(StudentAttendanceManager.getInstance(context!!.applicationContext).courseAttendance)

                // Refresh Data
                attendanceLinesAdapter?.setNewData(StudentAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(filterState?.toString()))
                attendanceFilterAdapter?.setNewData(attendanceSummary)
            }
            else {
                // On failure the chips and list keep their previous contents.
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    // Rebuilds seven chips in a fixed order (All, Present, Absent, Late, Left early, Late and left
    // early, Excuse) that the tap handler's position mapping depends on; a null summary gives
    // every chip a total of 0.
    fun updateFilter(attendanceDetail: StudentAttendanceViewModel?) {
        attendanceSummary.clear()

        filterState = null
        val allItem = StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        allItem.symbol = "-"
        allItem.title = getString(R.string.all)
        allItem.total = attendanceDetail?.totalCount ?: 0
        attendanceSummary.add(allItem)

        val presentItem = StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        presentItem.symbol = "P"
        presentItem.title = getString(R.string.present)
        presentItem.total = attendanceDetail?.daysPresent ?: 0
        attendanceSummary.add(presentItem)

        val absentItem = StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        absentItem.symbol = "A"
        absentItem.title = getString(R.string.absent)
        absentItem.total = attendanceDetail?.daysAbsent ?: 0
        attendanceSummary.add(absentItem)

        val lateItem = StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        lateItem.symbol = "L"
        lateItem.title = getString(R.string.late)
        lateItem.total = attendanceDetail?.daysLate ?: 0
        attendanceSummary.add(lateItem)

        val leftEarlyItem = StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        leftEarlyItem.symbol = "LE"
        leftEarlyItem.title = getString(R.string.leftEarly)
        leftEarlyItem.total = attendanceDetail?.daysLeftEarly ?: 0
        attendanceSummary.add(leftEarlyItem)

        val lateLeftEarlyItem = StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        lateLeftEarlyItem.symbol = "L,LE"
        lateLeftEarlyItem.title = getString(R.string.lateLefftEarly)
        lateLeftEarlyItem.total = attendanceDetail?.daysLateLeftEarly ?: 0
        attendanceSummary.add(lateLeftEarlyItem)

        val excuseItem = StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        excuseItem.symbol = "E"
        excuseItem.title = getString(R.string.excuse)
        excuseItem.total = attendanceDetail?.daysWithExecuse ?: 0
        attendanceSummary.add(excuseItem)

        // Matches the filterState reset above by highlighting the first chip, "All".
        attendanceFilterAdapter?.selected = 0
    }
}
