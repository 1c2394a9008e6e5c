/*
 * Shows one student's excuse for a course to a faculty member, lets them change its state, open
 * its attached image and browse the same student's earlier excuses. The course and excuse fields
 * must be set before the fragment is shown. setUpUI fills the views from those fields, wires the
 * listeners, then calls loadData and updateSeen. State updates and the history list both go
 * through the shared FacultyMemberCourseExcuseManager instance, whose studentExcuseHistory list
 * backs the adapter. Tapping a history row pushes a new instance of this fragment for that older
 * excuse.
 */
package com.valnoren.fastattendance.facultymember.excuse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.excuse.adapters.FacultyMemberStudentExcuseHistoryRecyclerViewAdapter
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseExcuseManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.stfalcon.frescoimageviewer.ImageViewer

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.StudentExecuseViewModel
import io.swagger.client.model.UpdateExecuseBindingModel

import kotlinx.android.synthetic.main.fragment_faculty_member_excuse_detail.*

import org.joda.time.DateTime

import dorlatro.toStudentExecuseViewModel

class FacultyMemberExcuseDetailFragment : BaseFragment() {

    /**
     * Built in setUpUI with the manager's current history, then given fresh data by loadData once
     * the request succeeds.
     */
    var adapter: FacultyMemberStudentExcuseHistoryRecyclerViewAdapter? = null

    var course: FacultyMemberCourseViewModel? = null
    /**
     * Must be non-null by the time setUpUI runs, because the state lookup below dereferences it
     * with !!.
     */
    var excuse: StudentExecuseViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_excuse_detail, inflater, container,savedInstanceState)
    }

    override fun setUpUI() {
        // Starts empty and only shows a count after loadData succeeds.
        excuseHistoryTextView.setText("")

        // The date is null when the excuse or its attendance date is missing, and the text view
        // then receives null.
        val date: DateTime? = excuse?.attendanceDate?.toDateTime()
        val dateString = date?.toString("yyyy-MM-dd HH:mm:ss")

        val sentDate: DateTime? = excuse?.createdAt?.toDateTime()
        val sentDateString = sentDate?.toString("yyyy-MM-dd HH:mm:ss")



        titleTextView.setText(course?.title)
        nameTextView.setText(excuse?.student?.name)
        idTextView.setText(excuse?.student?.universityId)
        attendanceDateTextView.setText(dateString)
        sentDateTextView.setText(sentDateString)

        if (excuse?.imageUrl == null) {
            viewAttatchmentButton.visibility = View.GONE
        }

        messageTextView.setText(excuse?.messeage)

        backBarButton?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // The when covers the three states, so it yields a radio button id without an else branch.
        // The button is checked before the listener is attached, so this first selection does not
        // send an update request.
        val checkedId = when (excuse!!.sate) {
            StudentExecuseViewModel.SateEnum.WAITING -> R.id.waitingRadioButton
            StudentExecuseViewModel.SateEnum.ACCEPTED -> R.id.acceptedRadioButton
            StudentExecuseViewModel.SateEnum.REJECTED -> R.id.rejectedRadioButton
        }

        excuseStateControl.check(checkedId)

        // Each user selection sends the matching state to the server. Any unexpected button id
        // falls back to WAITING.
        excuseStateControl.setOnCheckedChangeListener { group, checkedId ->

            val newState = when (checkedId) {
                R.id.waitingRadioButton -> UpdateExecuseBindingModel.StateEnum.WAITING
                R.id.acceptedRadioButton -> UpdateExecuseBindingModel.StateEnum.ACCEPTED
                R.id.rejectedRadioButton -> UpdateExecuseBindingModel.StateEnum.REJECTED
                else -> UpdateExecuseBindingModel.StateEnum.WAITING
            }

            val updateExecuseBindingModel = UpdateExecuseBindingModel()
            updateExecuseBindingModel.state = newState
            // A missing excuse id is sent as 0.
            updateExecuseBindingModel.execuseId = excuse?.id ?: 0L
            showProgressHudWithStatus(getString(R.string.updating))
            FacultyMemberCourseExcuseManager.getInstance(context!!.applicationContext).updateExcuseState(updateExecuseBindingModel) { error ->
                dismissProgressHud()
                // The local excuse takes the new state only on success, converted by enum name.
                // For example, the ACCEPTED update value becomes SateEnum.ACCEPTED.
                if (error == null) excuse?.sate = StudentExecuseViewModel.SateEnum.valueOf(newState.name)

                if (error != null) {
                    showProgressHudErrorWithStatus(error)
                }
            }

        }

        viewAttatchmentButton?.setOnClickListener {
            // A null URL becomes a one-item array. The button is already hidden in that case.
            val images = arrayOf(excuse?.imageUrl ?: "")

            val overlayView = View.inflate(context, R.layout.overlay_qr_code, null) as LinearLayout
            // The overlay's first child is hidden before the overlay is passed to the image
            // viewer.
            val shareButton = overlayView.getChildAt(0)
            shareButton.visibility = View.GONE
            ImageViewer.Builder(context, images)
                .setOverlayView(overlayView)
                .setStartPosition(0)
                .show()
        }

        // The list may still hold whatever history the manager last loaded, until loadData
        // replaces it.
        val excuseHistory = FacultyMemberCourseExcuseManager.getInstance(context!!.applicationContext).studentExcuseHistory

        adapter = FacultyMemberStudentExcuseHistoryRecyclerViewAdapter(excuseHistory)

        excuseHistoryRecyclerView.layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL, false)
        excuseHistoryRecyclerView.adapter =adapter

        adapter?.setOnItemClickListener { _, _, position ->
            val excuseData = adapter?.data?.get(position)
            val excuseFragment = FacultyMemberExcuseDetailFragment()
            excuseFragment.course = course
            // The converted history item is given the student of the current excuse.
            excuseFragment.excuse = excuseData?.toStudentExecuseViewModel()
            excuseFragment.excuse?.let {
                it.student = excuse?.student
            }
            fragmentNavigation?.pushFragment(excuseFragment)
        }

        loadData()
        updateSeen()


    }

    fun loadData() {
        // A missing course or student id is sent as 0.
        FacultyMemberCourseExcuseManager.getInstance(context!!.applicationContext).loadExcuseHistory(course?.id ?: 0L, excuse?.student?.id ?: 0L) {error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadExcuseHistory
            if (error == null) {
                adapter?.setNewData(FacultyMemberCourseExcuseManager.getInstance(context!!.applicationContext).studentExcuseHistory)

                // The count is the size of the manager's refreshed list. If that list is null, the
                // text reads "null".
                excuseHistoryTextView.setText("${FacultyMemberCourseExcuseManager.getInstance(context!!.applicationContext).studentExcuseHistory?.size}")
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    fun updateSeen( ){

        // update the seen state

        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        // Looks up the activity by the excuse id with the EXCUSEREQUEST type. It is marked seen
        // only if one is found, and the callback's result is ignored.
        val activity = activitiesManager.getActivity(excuse?.id ?: 0L, ActivityOutputModel.TypeEnum.EXCUSEREQUEST)

        if(activity != null) {
            activitiesManager.updateSeenActivity(activity.id) {
            }
        }
    }

}
