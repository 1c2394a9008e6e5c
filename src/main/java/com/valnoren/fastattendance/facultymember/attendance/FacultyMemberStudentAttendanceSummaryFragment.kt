/*
 * Shows one student's attendance lines for a course, with a horizontal row of count chips above
 * the list that filter it by state, and lets the faculty member change line states and then save
 * them in one bulk request. setUpUI builds both adapters from data held by the
 * FacultyMemberAttendanceManager singleton, wires the listeners and calls loadData. loadData
 * fetches the lines and then rebuilds the chips through updateFilter. Each state change made in
 * the list is recorded by addStateItem in bulkMarkAttendanceInputModel and switches on editing
 * mode; Save sends that model and Cancel discards it and reloads. courseId, studentId, studentName
 * and universityId are read in setUpUI and in the manager calls, so they need to be set before the
 * view is set up.
 */
package com.valnoren.fastattendance.facultymember.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.attendance.adapters.FacultyMemberAttendanceFilterRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.attendance.adapters.FacultyMemberStudentAttendanceSummaryRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberAttendanceManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.BulkMarkAttendanceInputModel
import io.swagger.client.model.FacultyMemberAttendanceLineViewModel
import io.swagger.client.model.FacultyMemberStudentAttendanceViewModel
import io.swagger.client.model.MarkAttendanceBindingModel

import java.util.ArrayList

class FacultyMemberStudentAttendanceSummaryFragment : BaseFragment() {

    // UI Components
    var adapter: FacultyMemberStudentAttendanceSummaryRecyclerViewAdapter? = null
    /**
     * Built on the same attendanceSummary list object, which updateFilter clears and refills in
     * place, so the chips follow that list.
     */
    var attendanceFilterAdapter: FacultyMemberAttendanceFilterRecyclerViewAdapter? = null

    // Variables
    var filterState: FacultyMemberAttendanceLineViewModel.StateEnum? = null
    /**
     * Pending state changes that Save sends, holding at most one entry per attendance line id;
     * Cancel replaces it with an empty model.
     */
    var bulkMarkAttendanceInputModel = BulkMarkAttendanceInputModel()

    /**
     * Left at 0 or empty unless set by the caller before setup.
     */
    var courseId: Long = 0
    var studentId: Long = 0
    var studentName = ""
    var universityId: String = ""
    /**
     * Chip models in the fixed order All, Present, Absent, Late, Left early, Late and left early,
     * Excuse; a chip's index is the position that the click listener maps to a state.
     */
    var attendanceSummary = ArrayList<FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_student_attendance_summary, inflater, container, savedInstanceState)
    }

    /**
     * Calls requireView throughout, so it runs only once the root view exists. The list adapter
     * starts with the manager's lines for the current filterState, and the chip adapter starts on
     * attendanceSummary, which stays empty until loadData calls updateFilter.
     */
    override fun setUpUI() {
        // Setting up Recycler Views
        adapter = FacultyMemberStudentAttendanceSummaryRecyclerViewAdapter(
                FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).filteredSingleAttendanceLines(filterState?.toString())
        )
        // Gets the list itself rather than a copy of it, which is why later setNewData calls can
        // pass the same attendanceSummary.
        attendanceFilterAdapter = FacultyMemberAttendanceFilterRecyclerViewAdapter(
                attendanceSummary
        )

        // Adding Item Click Listeners
        attendanceFilterAdapter?.setOnItemClickListener { _, _, position ->
            // Setting Selected item
            attendanceFilterAdapter?.selected = position

            // Filtering on selected Item
            filterState =
                    when (position) {
                        // Positions follow the order in which updateFilter adds chips; for
                        // example, tapping the third chip (position 2, "A") selects ABSENT.
                        // Position 0, or any position past 6, leaves filterState null, so the
                        // manager is asked for every line.
                        0 -> null
                        1 -> FacultyMemberAttendanceLineViewModel.StateEnum.PRESENT
                        2 -> FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT
                        3 -> FacultyMemberAttendanceLineViewModel.StateEnum.LATE
                        4 -> FacultyMemberAttendanceLineViewModel.StateEnum.LEFTEARLY
                        5 -> FacultyMemberAttendanceLineViewModel.StateEnum.LATEANDLEFTEARLY
                        6 -> FacultyMemberAttendanceLineViewModel.StateEnum.EXECUSE
                        else -> null
                    }

            // Update on selected filter
            adapter?.setNewData(
                    FacultyMemberAttendanceManager.getInstance(context!!.applicationContext)
                            .filteredSingleAttendanceLines(filterState?.toString()))
            // Passes the unchanged chip list again so the chip adapter redraws with the newly
            // selected position.
            attendanceFilterAdapter?.setNewData(attendanceSummary)
        }

        // Adding State Change Handler
        adapter?.stateChangedHandler = { _, _, state, position ->
            val item = adapter?.data?.get(position) as FacultyMemberAttendanceLineViewModel
            addStateItem(
                    attendanceLineId = item.id.toLong(),
                    state = MarkAttendanceBindingModel.StateEnum.valueOf(state.toString().toUpperCase()),
                    studentId = this.studentId
            )
            item.state = state
            toggleEditingMode(true)
        }

        // Setting up button click actions
        (requireView().findViewById(R.id.cancelButton) as Button).setOnClickListener {
            // The state change handler has already written new states onto the shown items, so
            // after the pending model is dropped, loadData is needed to bring back the states held
            // by the server.
            bulkMarkAttendanceInputModel = BulkMarkAttendanceInputModel()
            toggleEditingMode(false)
            loadData()
        }
        (requireView().findViewById(R.id.saveButton) as Button).setOnClickListener {
            // Show Progress Hud
            showProgressHudWithStatus(getString(R.string.updating))

            // Making api call
            FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).bulkMarkSingleStudentAttendance(
                    courseId = this.courseId,
                    studentId = this.studentId,
                    model = this.bulkMarkAttendanceInputModel
            ) { errorMessage ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (view == null) return@bulkMarkSingleStudentAttendance
                // On success the rows and counts are re-read from the manager under "All", as
                // updateFilter resets the filter, and editing ends.
                // On error the pending changes and the Save/Cancel buttons stay, so the user can
                // retry.
                if (errorMessage == null) {
                    adapter?.setNewData(
                            FacultyMemberAttendanceManager.getInstance(context!!.applicationContext)
                                    .filteredSingleAttendanceLines(null))
                    // Has to run before the chip adapter gets its data, because it clears and
                    // rebuilds attendanceSummary and resets the selection to the All chip.
                    updateFilter(
                            FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).singleStudentAttendanceSummary
                    )
                    attendanceFilterAdapter?.setNewData(attendanceSummary)
                    toggleEditingMode(false)
                } else {
                    // Only the error is shown; the pending model, the changed rows and editing
                    // mode stay as they were.
                    showProgressHudErrorWithStatus(errorMessage)
                }
            }
        }

        // Setting up toolbar
        (requireView().findViewById(R.id.backBarButton) as ImageView).setOnClickListener {
            // This button is hidden while editing, so pending changes can't be left behind through
            // it; only Save or Cancel ends editing mode.
            fragmentNavigation?.popFragment()
        }

        // Setting up views
        (requireView().findViewById(R.id.titleTextView) as TextView).text = getString(R.string.attendanceSummary)
        (requireView().findViewById(R.id.nameTextView) as TextView).text = this.studentName
        (requireView().findViewById(R.id.idTextView) as TextView).text = this.universityId

        // Setting up recycler views
        (requireView().findViewById(R.id.attendanceRecyclerView) as RecyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        (requireView().findViewById(R.id.summaryRecyclerView) as RecyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        (requireView().findViewById(R.id.attendanceRecyclerView) as RecyclerView).adapter = adapter
        (requireView().findViewById(R.id.summaryRecyclerView) as RecyclerView).adapter = attendanceFilterAdapter

        // Setting up refresh listener
        (requireView().findViewById(R.id.swipeContainer) as SwipeRefreshLayout?)?.isRefreshing = true
        (requireView().findViewById(R.id.swipeContainer) as SwipeRefreshLayout?)?.setOnRefreshListener {
            // A pull reloads from the server; it does not touch bulkMarkAttendanceInputModel or
            // editing mode.
            this.loadData()
        }

        // Loading data
        this.loadData()
    }

    // Loading the student's attendance lines
    fun loadData() {
        // Fetches the student's lines, then refreshes the rows (under "All", as updateFilter resets
        // the filter) and the count chips.
        FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).loadSingleStudentAttendances(
                courseId = courseId,
                studentId = this.studentId
        ) { errorMessage ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadSingleStudentAttendances
            (rootView!!.findViewById(R.id.swipeContainer) as SwipeRefreshLayout?)?.isRefreshing = false
            // Success takes the same path as a successful save: unfiltered rows first, then the
            // chips rebuilt and pushed to their adapter.
            if (errorMessage == null) {
                adapter?.setNewData(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).filteredSingleAttendanceLines(null))
                updateFilter(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).singleStudentAttendanceSummary)
                attendanceFilterAdapter?.setNewData(attendanceSummary)
            } else {
                // On failure the list and the chips keep their previous contents.
                showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

    /**
     * Rebuilds the seven chips from a summary and resets the filter to All (filterState null,
     * selection 0), so callers must also show the unfiltered lines. It does not notify the chip
     * adapter; callers pass attendanceSummary to setNewData afterwards.
     */
    fun updateFilter(attendanceDetail: FacultyMemberStudentAttendanceViewModel?) {
        this.attendanceSummary.clear()
        filterState = null

        var filter = FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        filter.symbol = "-"
        filter.title = getString(R.string.all)
        // A null summary, or a null count, gives a total of 0; for example, with no summary
        // loaded, all seven chips show 0.
        filter.total = attendanceDetail?.totalCount ?: 0
        this.attendanceSummary.add(filter)

        filter = FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        filter.symbol = "P"
        filter.title = getString(R.string.present)
        filter.total = attendanceDetail?.daysPresent ?: 0
        this.attendanceSummary.add(filter)

        filter = FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        filter.symbol = "A"
        filter.title = getString(R.string.absent)
        filter.total = attendanceDetail?.daysAbsent ?: 0
        this.attendanceSummary.add(filter)

        filter = FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        filter.symbol = "L"
        filter.title = getString(R.string.late)
        filter.total = attendanceDetail?.daysLate ?: 0
        this.attendanceSummary.add(filter)

        filter = FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        filter.symbol = "LE"
        filter.title = getString(R.string.leftEarly)
        filter.total = attendanceDetail?.daysLeftEarly ?: 0
        this.attendanceSummary.add(filter)

        filter = FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        // The combined chip sits at index 5, which the click listener maps to LATEANDLEFTEARLY.
        filter.symbol = "L,LE"
        filter.title = getString(R.string.lateLefftEarly)
        filter.total = attendanceDetail?.daysLateLeftEarly ?: 0
        this.attendanceSummary.add(filter)

        filter = FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter()
        filter.symbol = "E"
        filter.title = getString(R.string.excuse)
        // The Excuse chip at index 6 maps to EXECUSE in the click listener.
        filter.total = attendanceDetail?.daysWithExecuse ?: 0
        this.attendanceSummary.add(filter)

        // Setting Selected item
        attendanceFilterAdapter?.selected = 0
    }

    /**
     * Visibility is the only change: true shows Save and Cancel and hides the back button, and
     * false does the reverse. Pending changes are cleared by the callers, not here.
     */
    fun toggleEditingMode(isEditing: Boolean) {
        if (isEditing) {
            (requireView().findViewById(R.id.saveButton) as Button).visibility = View.VISIBLE
            (requireView().findViewById(R.id.cancelButton) as Button).visibility = View.VISIBLE
            (requireView().findViewById(R.id.backBarButton) as ImageView).visibility = View.GONE
        } else {
            (requireView().findViewById(R.id.saveButton) as Button).visibility = View.GONE
            (requireView().findViewById(R.id.cancelButton) as Button).visibility = View.GONE
            (requireView().findViewById(R.id.backBarButton) as ImageView).visibility = View.VISIBLE
        }
    }

    // Records a pending state change for an attendance line
    fun addStateItem(attendanceLineId: Long, state: MarkAttendanceBindingModel.StateEnum, studentId: Long) {
        // Try to find the attendance line
        val updateItem = bulkMarkAttendanceInputModel.attendanceLinesStates.firstOrNull { i -> i.attendanceLineId == attendanceLineId }
        updateItem?.let {
            updateItem.state = state
        } ?: run {
            // studentId and attendanceLineId are set only when an entry is first created; a later
            // change to the same line keeps them.
            val markAttendanceBindingModel = MarkAttendanceBindingModel()
            markAttendanceBindingModel.attendanceLineId = attendanceLineId
            markAttendanceBindingModel.state = state
            markAttendanceBindingModel.studentId = studentId

            // Not present yet, adding a new entry
            bulkMarkAttendanceInputModel.attendanceLinesStates.add(markAttendanceBindingModel)
        }
    }
}
