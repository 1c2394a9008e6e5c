/*
 * Shows one attendance session to a faculty member: a list of student lines, a row of per-state
 * counts that also works as a filter, and the session code with a validity switch and a QR view.
 * Data comes from FacultyMemberAttendanceManager. loadData asks it to fetch the lines, then
 * refills the list from filteredAttendanceLines, and updateFilter rebuilds the counts from
 * attendanceDetail. Changes to a line's state gather in bulkMarkAttendanceInputModel and put the
 * toolbar into editing mode until save or cancel. The caller assigns course and attendance before
 * the view is built, and setUpUI wires every control and then starts the first load.
 */
package com.valnoren.fastattendance.facultymember.attendance

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.attendance.adapters.FacultyMemberAttendanceDetailRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.attendance.adapters.FacultyMemberAttendanceFilterRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.attendance.adapters.FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter
import com.valnoren.fastattendance.facultymember.students.FacultyMemberStudentProfileFragment
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberAttendanceManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.stfalcon.frescoimageviewer.ImageViewer
import io.swagger.client.model.AttendanceViewModel
import io.swagger.client.model.BulkMarkAttendanceInputModel
import io.swagger.client.model.FacultyMemberAttendanceLineViewModel
import io.swagger.client.model.FacultyMemberAttendanceViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.MarkAttendanceBindingModel
import io.swagger.client.model.StudentViewModel
import io.swagger.client.model.UpdateAttendanceBindingModel
import net.glxn.qrgen.android.QRCode

/**
 * Acts as its own search-text listener and as the listener for the code-validity switch.
 */
class FacultyMemberAttendanceDetailFragment : BaseFragment() , SearchView.OnQueryTextListener , CompoundButton.OnCheckedChangeListener {

    /**
     * Used only to pass on to the student profile screen.
     */
    var course: FacultyMemberCourseViewModel? = null
    /**
     * Supplies the id sent to the manager (0 when null), the title date, the code and the switch's
     * starting state; codeIsValid is changed here only after the server accepts a switch change.
     */
    var attendance: AttendanceViewModel? = null
    var attendanceLinesAdapter: FacultyMemberAttendanceDetailRecyclerViewAdapter? = null
    var attendanceFilterAdapter : FacultyMemberAttendanceFilterRecyclerViewAdapter? = null
    /**
     * The current search text and state filter are always sent together to
     * filteredAttendanceLines, so changing either one keeps the other.
     */
    var filterText : String? = null
    var filterState : FacultyMemberAttendanceLineViewModel.StateEnum? = null
    /**
     * Always holds seven entries in a fixed order once updateFilter has run; the position-to-state
     * mapping in the filter click handler depends on that order.
     */
    var attendanceSummary = ArrayList<AttendanceFilter>()
    /**
     * Pending state changes, at most one entry per attendance line id; cancel replaces it with an
     * empty model.
     */
    var bulkMarkAttendanceInputModel = BulkMarkAttendanceInputModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return this.inflateRootView(R.layout.fragment_faculty_member_attendance_detail , inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        //set up filter adapter
        attendanceFilterAdapter = FacultyMemberAttendanceFilterRecyclerViewAdapter(attendanceSummary)
        // The clicked position indexes attendanceSummary, so it also picks the state.
        attendanceFilterAdapter?.setOnItemClickListener { _, _, position ->
            attendanceFilterAdapter?.selected = position
            // For example, tapping position 3 (Late) filters on LATE, while position 0 (All) or
            // any unknown position gives null, meaning no state filter.
            filterState = when (position) {
                1 -> FacultyMemberAttendanceLineViewModel.StateEnum.PRESENT
                2 -> FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT
                3 -> FacultyMemberAttendanceLineViewModel.StateEnum.LATE
                4 -> FacultyMemberAttendanceLineViewModel.StateEnum.LEFTEARLY
                5 -> FacultyMemberAttendanceLineViewModel.StateEnum.LATEANDLEFTEARLY
                6 -> FacultyMemberAttendanceLineViewModel.StateEnum.EXECUSE
                else -> null
            }
            // The enum's string form is what the manager filters on; the search text is kept.
            attendanceLinesAdapter?.setNewData(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(filterState?.toString(), filterText))
            // Resubmitting the same list lets the adapter redraw with the new selected entry.
            attendanceFilterAdapter?.setNewData(attendanceSummary)
        }

        // set up attendance adapter
        val attendanceLines = FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).attendanceLines
        attendanceLinesAdapter = FacultyMemberAttendanceDetailRecyclerViewAdapter(attendanceLines)
        // Long press opens a two-item dialog; only the first item acts, and Cancel just closes it.
        attendanceLinesAdapter?.setOnItemLongClickListener { adapter, _, position ->
            val charSequences : Array<CharSequence> = arrayOf(resources.getString(R.string.viewDetail), resources.getString(R.string.cancel))
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(getString(R.string.student_profile))
            builder.setItems(charSequences) { dialog, which ->
                if (which == 0) {
                    // The profile screen gets a StudentViewModel built from only the line's
                    // student id, university id and name.
                    val attendanceLine = adapter.data[position] as FacultyMemberAttendanceLineViewModel
                    val student = StudentViewModel()
                    student.id = attendanceLine.studentId
                    student.universityId = attendanceLine.studentUniversityId
                    student.name = attendanceLine.studentName
                    val studentFragment = FacultyMemberStudentProfileFragment()
                    studentFragment.student = student
                    studentFragment.course = course
                    fragmentNavigation?.pushFragment(studentFragment)
                }
            }
            builder.show()
            false
        }
        // The row's new state is mapped to the request enum by upper-casing its string form, so
        // valueOf needs the two enums to share names. The line model is updated locally so the row
        // shows the change before it is saved.
        attendanceLinesAdapter?.stateChangedHandler = { _, _, state, position ->
            val model = this.attendanceLinesAdapter?.data?.get(position) as FacultyMemberAttendanceLineViewModel
            val lineId = model.id!!
            val markState = MarkAttendanceBindingModel.StateEnum.valueOf(state.toString().toUpperCase())
            addStateItem(lineId, markState , model.studentId!!)
            model.state = state
            this.toggleEditingMode(true)
        }

        //set navigation
        requireView().findViewById<ImageView>(R.id.backBarButton).setOnClickListener {
            // Not reachable while editing, because toggleEditingMode hides this button.
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            // Drops every pending change and reloads from the server, so rows edited locally
            // return to their saved states.
            bulkMarkAttendanceInputModel = BulkMarkAttendanceInputModel()
            this.toggleEditingMode(false)
            this.loadData()
        }

        requireView().findViewById<ImageButton>(R.id.refreshButton).setOnClickListener {
            // Shows the spinner by hand, because loadData does not turn it on itself.
            requireView()?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
            loadData()
        }

        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener {
            showProgressHudWithStatus(getString(R.string.updating))
            // Sends the whole pending batch in one call.
            FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).bulkMarkAttendance(attendance?.id ?: 0,bulkMarkAttendanceInputModel) { errorMessage ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (view == null) return@bulkMarkAttendance
                if (errorMessage == null){
                    // On success the list and the counts are refreshed from the manager, keeping
                    // the current search text under "All", as updateFilter resets the state filter.
                    attendanceLinesAdapter?.setNewData(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(null, filterText))
                    updateFilter(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).attendanceDetail)
                    attendanceFilterAdapter?.setNewData(attendanceSummary)
                    this.toggleEditingMode(false)
                }
                else {
                    // On failure editing mode stays on and the batch is kept, so Save can be
                    // pressed again.
                    showProgressHudErrorWithStatus(errorMessage)
                }
            }
        }

        // set title date
        requireView().findViewById<TextView>(R.id.titleTextView).text = attendance?.attendanceDate?.toString("yyyy-MM-dd")

        // set up attendance recycler View
        val attendanceRecyclerView = requireView().findViewById<RecyclerView>(R.id.attendanceRecyclerView)
        // Student lines scroll vertically; the summary row below scrolls horizontally.
        attendanceRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // set up summary recycler view
        val summaryRecyclerView = requireView().findViewById<RecyclerView>(R.id.summaryRecyclerView)
        summaryRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // set adapters
        requireView().findViewById<RecyclerView>(R.id.attendanceRecyclerView).adapter = attendanceLinesAdapter
        requireView().findViewById<RecyclerView>(R.id.summaryRecyclerView).adapter = attendanceFilterAdapter

        // set attendance code text
        requireView().findViewById<TextView>(R.id.attendanceCodeTextView).text = attendance?.code

        // initial code switch state
        requireView().findViewById<Switch>(R.id.attendanceCodeSwitch).isChecked = attendance?.codeIsValid ?: false
        // The listener is attached only after the starting state is set, so setting that state
        // does not send an update request.
        requireView().findViewById<Switch>(R.id.attendanceCodeSwitch).setOnCheckedChangeListener(this)

        // set click qr button
        requireView().findViewById<Button>(R.id.qrCodeButton).setOnClickListener {
            // With no code, an empty string is encoded.
            val content = attendance?.code ?: ""
            // QRGen renders the code into an image file, which is used both for viewing and for
            // sharing.
            val qrCodeFile = QRCode.from(content).file()

            // The viewer is given the file as a file-scheme URL string.
            val fileSchemeUri = qrCodeFile.toURI().toString()
            val imageUrls = arrayOf(fileSchemeUri)

            val imageOverlayView = View.inflate(context, R.layout.overlay_qr_code, null) as LinearLayout

            // The overlay layout's first child is taken as the share button, so reordering that
            // layout changes which view gets the click.
            val shareButton = imageOverlayView.getChildAt(0)
            shareButton.setOnClickListener {
                val share = Intent(Intent.ACTION_SEND)
                if (qrCodeFile.exists()) {
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    val imageUri = FileProvider.getUriForFile(this.context!!.applicationContext, context!!.applicationContext.packageName + ".my.package.name.provider", qrCodeFile)
                    share.type = "image/png"
                    // Without this grant, the app that receives the share could not read the
                    // content URI.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    share.putExtra(Intent.EXTRA_STREAM, imageUri)
                    startActivity(Intent.createChooser(share, getString(R.string.share)))
                }

            }

            // Shows the single QR image full screen with the share overlay on top.
            ImageViewer.Builder(this.context, imageUrls).setOverlayView(imageOverlayView).setStartPosition(0).show()
        }

        // set up swipe refresh container
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            // A swipe shows the spinner by itself; loadData clears it when the answer arrives.
            loadData()
        }

        // set on search change
        val searchView = requireView().findViewById<SearchView>(R.id.searchView)
        searchView?.setOnQueryTextListener(this)

        //load data
        this.loadData()
        // The spinner is turned on after the request starts, since the load is asynchronous and
        // clears it in its callback.
        requireView()?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
    }

    //region Editing Mode
    fun toggleEditingMode(isEditing : Boolean){
        // While edits are pending, Save and Cancel are shown and Refresh and Back are hidden, so
        // these buttons can't leave the screen or reload over unsaved changes.
        if (isEditing){
            requireView().findViewById<Button>(R.id.saveButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.refreshButton).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.backBarButton).visibility = View.GONE
        }
        else{
            requireView().findViewById<Button>(R.id.saveButton).visibility = View.GONE
            requireView().findViewById<Button>(R.id.cancelButton).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.refreshButton).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.backBarButton).visibility = View.VISIBLE
        }
    }
    //end region

    //region Load data
    private fun loadData() {

        // A missing attendance id is sent as 0. On both success and error the refresh indicator is
        // cleared, and the list is refilled with the search filter under "All", as updateFilter
        // resets the state filter.
        FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).loadAttendanceLines(attendance?.id ?: 0) { errorMessage ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadAttendanceLines
            // Cleared on both outcomes so the spinner never stays on after an answer.
            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (errorMessage == null){
                attendanceLinesAdapter?.setNewData(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(null , filterText))
                updateFilter(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).attendanceDetail)
                attendanceFilterAdapter?.setNewData(attendanceSummary)
            }
            else{
                // Existing rows and counts are left as they were.
                showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }
    //endregion

    //region Update Filter
    fun updateFilter(attendanceDetail : FacultyMemberAttendanceViewModel?){
        // Rebuilds the seven summary entries and resets both the state filter and the selected
        // entry to All, so callers must refill the list without a state filter.
        attendanceSummary.clear()
        filterState = null
        val all = AttendanceFilter()
        all.symbol = "-"
        all.title = getString(R.string.all)
        // A null detail gives zero for every count.
        all.total = attendanceDetail?.totalCount ?: 0
        this.attendanceSummary.add(all)
        val present = AttendanceFilter()
        // The entry order, All, Present, Absent, Late, LeftEarly, Late and LeftEarly, Excuse,
        // matches positions 0 to 6 in the filter click handler.
        present.symbol = "P"
        present.title = getString(R.string.present)
        present.total = attendanceDetail?.totalPresent ?: 0
        this.attendanceSummary.add(present)
        val absent = AttendanceFilter()
        absent.symbol = "A"
        absent.title = getString(R.string.absent)
        absent.total = attendanceDetail?.totalAbsent ?: 0
        this.attendanceSummary.add(absent)
        val late = AttendanceFilter()
        late.symbol = "L"
        late.title = getString(R.string.late)
        late.total = attendanceDetail?.totalLate ?: 0
        this.attendanceSummary.add(late)
        val leftEarly = AttendanceFilter()
        leftEarly.symbol = "LE"
        leftEarly.title = getString(R.string.leftEarly)
        leftEarly.total = attendanceDetail?.totalLeftEarly ?: 0
        this.attendanceSummary.add(leftEarly)
        val lateLeftEarly = AttendanceFilter()
        lateLeftEarly.symbol = "L,LE"
        lateLeftEarly.title = getString(R.string.lateLefftEarly)
        lateLeftEarly.total = attendanceDetail?.totalLateAndLeftEarly ?: 0
        this.attendanceSummary.add(lateLeftEarly)
        val excuse = AttendanceFilter()
        excuse.symbol = "E"
        excuse.title = getString(R.string.excuse)
        excuse.total = attendanceDetail?.totalExecuse ?: 0
        this.attendanceSummary.add(excuse)
        // Only sets the selection; the caller resubmits attendanceSummary to the adapter to redraw
        // it.
        attendanceFilterAdapter?.selected = 0
    }
    //endregion

    //region Add state item
    fun addStateItem(attendanceLineId : Long , state : MarkAttendanceBindingModel.StateEnum , studentId : Long){
        // Looks for a pending entry for this line, so each line appears at most once in the batch.
        val item = bulkMarkAttendanceInputModel.attendanceLinesStates.firstOrNull{it.attendanceLineId == attendanceLineId}
        if (item != null){
            item.state = state
        }
        else{
            val newItem = MarkAttendanceBindingModel()
            newItem.attendanceLineId = attendanceLineId
            newItem.state = state
            // The student id is recorded only when the entry is first created.
            newItem.studentId = studentId
            bulkMarkAttendanceInputModel.attendanceLinesStates.add(newItem)
        }
    }
     //endregion

    //region search view listener
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting applies the text in the same way as typing, keeping the current state filter.
        filterText = query
        attendanceLinesAdapter?.setNewData(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(filterState?.toString() , filterText))
        return true
    }

    /**
     * Runs on every keystroke, so the list is filtered again for each character.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        filterText = newText
        attendanceLinesAdapter?.setNewData(FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).filteredAttendanceLines(filterState?.toString() , filterText))
        return true
    }
    //endregion

    //region On Check Change
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Each toggle sends one update with the attendance id and the new validity.
        val input = UpdateAttendanceBindingModel()
        input.id = attendance?.id
        input.codeIsValid = isChecked
        showProgressHudWithStatus(getString(R.string.updating))
        FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).updateAttendance(input) { errorMessage ->
            dismissProgressHud()
            // The attendance object is updated even if the screen has already gone, so it stays in
            // step with the server.
            if (errorMessage == null) attendance?.codeIsValid = isChecked
            // The screen may be gone by the time the answer comes.
            if (context == null) return@updateAttendance
            if (errorMessage != null) {
                showProgressHudErrorWithStatus(errorMessage)
                // The listener is removed while the switch is put back, so the revert does not
                // fire another request. For example, a failed turn-on sets the switch back to off
                // with no new call, and the listener is then attached again.
                rootView!!.findViewById<Switch>(R.id.attendanceCodeSwitch).setOnCheckedChangeListener(null)
                rootView!!.findViewById<Switch>(R.id.attendanceCodeSwitch).isChecked = !isChecked
                rootView!!.findViewById<Switch>(R.id.attendanceCodeSwitch).setOnCheckedChangeListener(this)
            }
        }
    }
    //endregion


}
