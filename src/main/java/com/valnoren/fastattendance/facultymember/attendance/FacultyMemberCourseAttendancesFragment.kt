/*
 * Shows a faculty member's attendance sheets for one course and lets them create, re-date, delete
 * and open sheets, switch a sheet's code on or off, and view or share that code as a QR image. All
 * data goes through the FacultyMemberAttendanceManager singleton: each action calls the manager,
 * and its callback refreshes the adapter from the manager's attendances list. The course field
 * must be set before the fragment is shown, because the title, the load and create requests and
 * the child screens all read it. Each callback checks that the fragment still has a context before
 * it touches views or resources, and onDestroy clears the manager's list.
 */
package com.valnoren.fastattendance.facultymember.attendance

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.attendance.adapters.FacultyMemberAttendancesRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.warning.FacultyMemberSendBulkWarningsFragment
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberAttendanceManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.mylhyl.circledialog.CircleDialog
import com.stfalcon.frescoimageviewer.ImageViewer
import io.swagger.client.model.AttendanceViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.UpdateAttendanceBindingModel
import net.glxn.qrgen.android.QRCode
import org.joda.time.DateTime

class FacultyMemberCourseAttendancesFragment : BaseFragment() {

    /**
     * Set by the caller before the fragment is pushed. When it is null, the title is blank and the
     * load and create requests send course id 0.
     */
    var course: FacultyMemberCourseViewModel? = null
    /**
     * Built in setUpUI over the manager's attendances list and null until then, so the safe calls
     * elsewhere do nothing before setup runs.
     */
    var adapter: FacultyMemberAttendancesRecyclerViewAdapter? = null

    /**
     * Kept as a property so the adapter can report a toggled code switch together with its row
     * position. It forwards both to updateCodeState.
     */
    val codeSwitchChangedHandler: (Switch, Int) -> Unit = { switch, position ->
        updateCodeState(switch, position)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
                R.layout.fragment_faculty_member_course_attendances,
                inflater,
                container,
                savedInstanceState
        )
    }

    /**
     * Wires every control, builds the adapter and its handlers, attaches the adapter to the list
     * and ends by starting a load. The adapter must be built before the item-click listener and
     * the RecyclerView block further down, which reach it through safe calls and would otherwise
     * attach nothing.
     */
    override fun setUpUI() {
        view!!.findViewById<TextView>(R.id.titleTextView).apply {
            text = course?.title
        }
        view!!.findViewById<Button>(R.id.attendanceSummaryButton).setOnClickListener {
            // The summary screen and the warnings screen get the same course object, so they work
            // on the course shown here.
            val fragment = FacultyMemberAttendanceSummaryFragment().apply {
                course = this@FacultyMemberCourseAttendancesFragment.course
            }
            fragmentNavigation?.pushFragment(fragment)
        }
        view!!.findViewById<Button>(R.id.warningsButton).setOnClickListener {

            val fragment = FacultyMemberSendBulkWarningsFragment()
            fragment.course = course
            fragmentNavigation?.pushFragment(fragment)
        }
        // The adapter starts from the manager's current attendances, which can be empty until
        // loadData's callback replaces the rows.
        FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).apply {
            adapter = FacultyMemberAttendancesRecyclerViewAdapter(attendances).apply {
                codeSwitchChangedHandler = this@FacultyMemberCourseAttendancesFragment.codeSwitchChangedHandler
                // Writes the row's code to a QR image file and shows it full screen. The overlay's
                // first child acts as the share button. A null code is encoded as an empty string.
                qrCodeButtonClickedHandler = { view, position ->

                    val attendanceViewModel = this@FacultyMemberCourseAttendancesFragment.adapter
                            ?.data?.get(position) as AttendanceViewModel
                    val qrString: String = attendanceViewModel.code ?: ""
                    val file = QRCode
                            .from(qrString)
                            .file()

                    val uriString = file.toURI().toString()

                    val inflater = LayoutInflater.from(context)
                    val overlayView = inflater.inflate(R.layout.overlay_qr_code, null) as LinearLayout

                    val shareImageButton = overlayView.getChildAt(0)
                    shareImageButton.setOnClickListener {
                        // Sharing uses a FileProvider content URI with a read grant, so the
                        // receiving app can open the PNG. Nothing is sent if the generated file no
                        // longer exists.
                        val share = Intent(Intent.ACTION_SEND)
                        if (file.exists()) {
                            val uri = FileProvider.getUriForFile(
                                    context!!.applicationContext,
                                    context!!.applicationContext
                                            .packageName + ".my.package.name.provider",
                                    file)
                            share.type = "image/png"
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.putExtra(Intent.EXTRA_STREAM, uri)
                            startActivity(Intent.createChooser(share, getString(R.string.share)))
                        }
                    }
                    ImageViewer.Builder(context, arrayOf(uriString))
                            .setOverlayView(overlayView)
                            .setStartPosition(0)
                            .show()
                }
                // A long press opens a menu titled with the sheet's date. Index 0 edits the date
                // and 1 deletes the sheet. Index 2, cancel, matches no branch, so the dialog just
                // closes. Returning true marks the long press as handled.
                onItemLongClickListener = object : BaseQuickAdapter.OnItemLongClickListener {
                    override fun onItemLongClick(
                            adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                            view: View,
                            position: Int
                    ): Boolean {
                        val attendance = adapter.data[position] as AttendanceViewModel
                        val title = attendance.attendanceDate.toDate().toString()
                        val items = arrayOf<CharSequence>(
                                resources.getString(R.string.editAttendance),
                                resources.getString(R.string.deleteAttendance),
                                resources.getString(R.string.cancel)
                        )

                        val builder = AlertDialog.Builder(activity!!)
                        builder.setTitle(title)
                        builder.setItems(items) { _, which ->
                            if (which == 0) {

                                // The picker opens on the sheet's current date. For a March sheet,
                                // Joda gives monthOfYear 3, which is passed as 2. Picking a March
                                // day returns 2, and month + 1 sends 3 back.
                                val year = attendance.attendanceDate.year
                                val month = attendance.attendanceDate.monthOfYear
                                val day = attendance.attendanceDate.dayOfMonth

                                // DatePicker months are zero-based, Joda months start at 1
                                val datePickerDialog = DatePickerDialog(
                                        this@FacultyMemberCourseAttendancesFragment.activity,
                                        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->

                                            val updateAttendanceBindingModel = UpdateAttendanceBindingModel().apply {
                                                id = attendance.id
                                                // Only the id and the new date are set on the update
                                                // model. The hour and minute of the new date are
                                                // fixed by the last two constructor arguments.
                                                attendanceDate = DateTime(year, month + 1, dayOfMonth, 5, 1)
                                            }
                                            showProgressHudWithStatus(resources.getString(R.string.updating))
                                            FacultyMemberAttendanceManager
                                                    .getInstance(context!!.applicationContext)
                                                    .updateAttendance(updateAttendanceBindingModel) { error ->
                                                        dismissProgressHud()
                                                        // The screen may be gone by the time the answer comes.
                                                        if (this@FacultyMemberCourseAttendancesFragment.context == null) return@updateAttendance
                                                        // A successful date change reloads the whole list
                                                        // through loadData, so the row shows the new date.
                                                        if (error == null) {
                                                            showProgressHudSuccessWithStatus(resources.getString(R.string.updatedSuccessfully))
                                                            loadData()
                                                        } else {
                                                            showProgressHudErrorWithStatus(error)
                                                        }
                                                    }
                                        },
                                        year,
                                        month - 1,
                                        day
                                )
                                datePickerDialog.show()
                            } else if (which == 1) {
                                // Deletion starts as soon as the menu item is chosen, with no
                                // second confirmation.
                                showProgressHudWithStatus(resources.getString(R.string.deleting))
                                FacultyMemberAttendanceManager
                                        .getInstance(context!!.applicationContext)
                                        .deleteAttendance(attendance.id) { error ->
                                            dismissProgressHud()
                                            // The screen may be gone by the time the answer comes.
                                            if (this@FacultyMemberCourseAttendancesFragment.context == null) return@deleteAttendance
                                            if (error == null) {
                                                showProgressHudSuccessWithStatus(resources.getString(R.string.deletedSuccessfully))
                                                // On success the rows are rebuilt from the manager's
                                                // attendances without calling loadData, so they show
                                                // whatever that list holds once the delete returns.
                                                this@FacultyMemberCourseAttendancesFragment.adapter?.setNewData(
                                                        FacultyMemberAttendanceManager
                                                                .getInstance(context!!.applicationContext)
                                                                .attendances
                                                )
                                            } else {
                                                showProgressHudErrorWithStatus(error)
                                            }
                                        }
                            }
                        }
                        builder.show()
                        return true
                    }
                }
            }
        }
        // Tapping a row opens the detail screen with that row's attendance and this course. It is
        // attached after the adapter is built above, because the safe call would otherwise skip
        // it.
        adapter?.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                val attendance = this@FacultyMemberCourseAttendancesFragment.adapter?.data?.get(position)
                val attendanceDetailFragment = FacultyMemberAttendanceDetailFragment()
                attendanceDetailFragment.attendance = attendance
                attendanceDetailFragment.course = course
                fragmentNavigation?.pushFragment(attendanceDetailFragment)
            }
        }
        view!!.findViewById<RecyclerView>(R.id.attendanceRecyclerView).apply {
            layoutManager = LinearLayoutManager(
                    this@FacultyMemberCourseAttendancesFragment.context,
                    LinearLayoutManager.VERTICAL,
                    false
            )
            adapter = this@FacultyMemberCourseAttendancesFragment.adapter
        }
        view!!.findViewById<ImageButton>(R.id.addButton).setOnClickListener {
            CircleDialog.Builder(activity!!)
                    .setTitle(
                            resources.getString(R.string.newAttendance)
                    )
                    .setText(
                            resources.getString(R.string.createNewAttendance)
                    )
                    .setPositive(
                            resources.getString(R.string.ok),
                            View.OnClickListener {
                                // A sheet is created only after the positive button of the
                                // confirmation dialog. The negative button has no handler and only
                                // dismisses the dialog.
                                createNewAttendance()
                            }
                    )
                    .setNegative(
                            resources.getString(R.string.cancel),
                            null
                    )
                    .show()
        }
        view!!.findViewById<ImageView>(R.id.backBarButton).setOnClickListener {
            fragmentNavigation?.popFragment()
        }
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).apply {
            setOnRefreshListener {
                loadData()
            }
            // The spinner is turned on here only when the list is empty, as on a first open.
            // loadData's callback turns it off.
            if ((adapter?.data?.size ?: 0) <= 0) {
                isRefreshing = true
            }
        }
        // The first load runs only after every view is wired, so its callback finds the adapter
        // and the swipe container in place.
        loadData()
    }

    /**
     * Asks the manager for this course's sheets. When the result comes back, the callback stops
     * the refresh spinner, then shows either the manager's list or the error.
     */
    fun loadData() {
        FacultyMemberAttendanceManager.getInstance(context!!.applicationContext)
                .loadAttendances(course?.id ?: 0) { error ->
                    // The screen may be gone by the time the answer comes.
                    if (context == null) return@loadAttendances

                    // The spinner stops whether the load succeeded or failed. Without this, a
                    // failed pull-to-refresh would keep spinning.
                    rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).apply {
                        isRefreshing = false
                    }

                    if (error == null) {
                        adapter?.setNewData(
                                FacultyMemberAttendanceManager
                                        .getInstance(context!!.applicationContext)
                                        .attendances
                        )
                    } else {
                        showProgressHudErrorWithStatus(error)
                    }
                }
    }

    /**
     * Creates a new sheet for this course behind a progress HUD. On success it shows the manager's
     * updated list, and on failure it shows the error.
     */
    fun createNewAttendance() {
        showProgressHudWithStatus(resources.getString(R.string.creating))
        FacultyMemberAttendanceManager
                .getInstance(context!!.applicationContext)
                .createAttendanceSheet(course?.id ?: 0) { error ->
                    dismissProgressHud()
                    // The screen may be gone by the time the answer comes.
                    if (context == null) return@createAttendanceSheet
                    if (error == null) {
                        showProgressHudSuccessWithStatus(resources.getString(R.string.createdSuccessfully))
                        // The flag is set before setNewData so that it is already in place when
                        // the rows rebind.
                        adapter?.isNewAttendance = true
                        adapter?.setNewData(
                                FacultyMemberAttendanceManager
                                        .getInstance(context!!.applicationContext)
                                        .attendances
                        )
                    } else {
                        showProgressHudErrorWithStatus(error)
                    }
                }
    }

    /**
     * Sends the switch's new checked state as codeIsValid for that row's sheet. The local model is
     * changed only after the manager reports no error, so a failed request leaves it as it was.
     */
    fun updateCodeState(codeSwitch: Switch, position: Int) {
        val attendance = adapter?.data?.get(position) as AttendanceViewModel
        val updateAttendanceBindingModel = UpdateAttendanceBindingModel()
        updateAttendanceBindingModel.codeIsValid = codeSwitch.isChecked
        updateAttendanceBindingModel.id = attendance.id

        showProgressHudWithStatus(resources.getString(R.string.updating))
        FacultyMemberAttendanceManager
                .getInstance(context!!.applicationContext)
                .updateAttendance(updateAttendanceBindingModel) { error ->
                    dismissProgressHud()
                    // The screen may be gone by the time the answer comes.
                    if (context == null) return@updateAttendance
                    if (error == null) {
                        // The success message follows the update of the row's model, so the
                        // adapter data matches the switch.
                        attendance.codeIsValid = codeSwitch.isChecked
                        showProgressHudSuccessWithStatus(resources.getString(R.string.updatedSuccessfully))
                    } else {
                        showProgressHudErrorWithStatus(error)
                        // On failure the switch is flipped back while its listener is detached, so
                        // the revert does not trigger a second update. The adapter is then set
                        // again as the switch's listener.
                        codeSwitch.setOnCheckedChangeListener(null)
                        codeSwitch.isChecked = !codeSwitch.isChecked
                        codeSwitch.setOnCheckedChangeListener(adapter)
                    }
                }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the manager's shared attendances list when this screen is destroyed. The adapter
        // was built from this list in setUpUI.
        FacultyMemberAttendanceManager.getInstance(context!!.applicationContext).attendances.clear()
    }
}
