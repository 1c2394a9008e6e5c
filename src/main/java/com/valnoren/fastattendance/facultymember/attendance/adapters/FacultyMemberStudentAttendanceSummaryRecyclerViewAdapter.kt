/*
 * Shows one student's attendance line per card: the date and a segmented radio group whose checked
 * button mirrors the line's state. getRadioButtonId and getState map between the six StateEnum
 * values and the six radio button ids. The adapter listens to every group and passes the group,
 * the checked id, the decoded state and the tag-stored index to stateChangedHandler.
 */
package com.valnoren.fastattendance.facultymember.attendance.adapters

import android.widget.RadioGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import info.hoang8f.android.segmented.SegmentedGroup

import io.swagger.client.model.FacultyMemberAttendanceLineViewModel
import io.swagger.client.model.FacultyMemberAttendanceLineViewModel.StateEnum

import kotlin.TypeCastException

class FacultyMemberStudentAttendanceSummaryRecyclerViewAdapter(data: List<FacultyMemberAttendanceLineViewModel>) :
        BaseQuickAdapter<FacultyMemberAttendanceLineViewModel, BaseViewHolder>(R.layout.card_view_facultymember_student_attendance_line, data) ,
        RadioGroup.OnCheckedChangeListener{

    var stateChangedHandler: ((group: RadioGroup?, selectedRadioButtonId: Int, state: StateEnum, index: Int) -> Unit) = { group: RadioGroup?, selectedRadioButtonId: Int, state: StateEnum, index: Int -> }

    /**
     * The when has no else, so it must cover every StateEnum constant; adding a constant requires
     * a branch here.
     */
    private fun getRadioButtonId(state: StateEnum) : Int {
        return when(state){
            StateEnum.PRESENT -> R.id.pRadioButton
            StateEnum.ABSENT -> R.id.aRadioButton
            StateEnum.LATE -> R.id.lRadioButton
            StateEnum.LEFTEARLY -> R.id.leRadioButton
            StateEnum.LATEANDLEFTEARLY -> R.id.lleRadioButton
            StateEnum.EXECUSE -> R.id.eRadioButton
        }
    }

    /**
     * Any id outside the six buttons falls back to ABSENT rather than failing.
     */
    private fun getState(radioButtonId: Int) : StateEnum {
        return when(radioButtonId){
            R.id.pRadioButton -> StateEnum.PRESENT
            R.id.aRadioButton -> StateEnum.ABSENT
            R.id.lRadioButton -> StateEnum.LATE
            R.id.leRadioButton -> StateEnum.LEFTEARLY
            R.id.lleRadioButton -> StateEnum.LATEANDLEFTEARLY
            R.id.eRadioButton -> StateEnum.EXECUSE
            else -> StateEnum.ABSENT
        }
    }

    override fun convert(helper: BaseViewHolder?, item: FacultyMemberAttendanceLineViewModel?) {
        val dateAsString = item?.attendanceDate?.toDateTime()?.toString("yyyy-MM-dd")?: ""
        helper?.setText(R.id.attendanceDateTextView, dateAsString)
        val stateControl = helper?.getView<SegmentedGroup>(R.id.attendanceStateControl) ?: throw TypeCastException("null cannot be cast to non-null type info.hoang8f.android.segmented.SegmentedGroup")
        // A line with no state displays as ABSENT, the same default getState uses for unknown ids.
        val state = item?.state ?: StateEnum.ABSENT
        // Detaching the listener before check() keeps the programmatic selection from reaching
        // stateChangedHandler as a user change.
        stateControl.setOnCheckedChangeListener(null)
        stateControl.check(getRadioButtonId(state))
        stateControl.setOnCheckedChangeListener(this)
        // The item position is kept in the tag so the listener can report it
        stateControl.tag = data.indexOf(item)
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // The index comes from the tag set in convert. getState converts checkedId, so the handler
        // receives both the raw id and the state.
        val index = group?.tag as Int
        stateChangedHandler(group, checkedId, getState(checkedId), index)
    }
}
