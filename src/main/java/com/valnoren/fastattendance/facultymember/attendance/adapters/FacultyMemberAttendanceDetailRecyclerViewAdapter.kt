/*
 * Binds each attendance line to a card that shows the student's name and university id and a
 * segmented radio group for the attendance state. When the user picks another state,
 * onCheckedChanged reads the row position back from the group's tag and maps the checked button to
 * a state with getState. It then passes the group, the button id, the state and the position to
 * stateChangedHandler. convert keeps the listener detached while it sets the stored state, so only
 * user taps reach the handler.
 */
package com.valnoren.fastattendance.facultymember.attendance.adapters

import android.widget.RadioGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import info.hoang8f.android.segmented.SegmentedGroup
import io.swagger.client.model.FacultyMemberAttendanceLineViewModel

class FacultyMemberAttendanceDetailRecyclerViewAdapter(
    data: List<FacultyMemberAttendanceLineViewModel>?
) : BaseQuickAdapter<FacultyMemberAttendanceLineViewModel, BaseViewHolder>(R.layout.card_view_facultymember_attendance_line, data),
    RadioGroup.OnCheckedChangeListener {
    /**
     * Defaults to a no-op, so selection changes are dropped until a caller assigns a handler.
     */
    public var stateChangedHandler : (RadioGroup?, Int, FacultyMemberAttendanceLineViewModel.StateEnum, Int) -> Unit = { _, _, _, _ -> }

    override fun convert(
        helper: BaseViewHolder?,
        item: FacultyMemberAttendanceLineViewModel?
    ) {
        helper?.setText(R.id.name, item?.studentName)
        helper?.setText(R.id.universityId, item?.studentUniversityId)

        val radioGroup = helper?.getView<SegmentedGroup>(R.id.attendanceStateControl) as SegmentedGroup
        // A null item, or an item with no state, is shown as Absent.
        val state = item?.state ?: FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT;
        // Recycled rows still carry this adapter as listener, so checking without detaching would
        // report a rebind as a user change, possibly for the previous row's position.
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.check(getRadioButtonId(state))
        radioGroup.setOnCheckedChangeListener(this)

        // indexOf returns the first equal element's position, or -1 if the item is not in data;
        // onCheckedChanged relies on this tag being an Int.
        radioGroup.tag = data.indexOf(item)
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val index = group?.tag as Int
        stateChangedHandler(group, checkedId, getState(checkedId), index)
    }

    /**
     * Each state maps to exactly one button, the reverse of getState.
     */
    private fun getRadioButtonId(state: FacultyMemberAttendanceLineViewModel.StateEnum): Int {
        return when (state) {
            FacultyMemberAttendanceLineViewModel.StateEnum.PRESENT -> R.id.pRadioButton
            FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT -> R.id.aRadioButton
            FacultyMemberAttendanceLineViewModel.StateEnum.LATE -> R.id.lRadioButton
            FacultyMemberAttendanceLineViewModel.StateEnum.LEFTEARLY -> R.id.leRadioButton
            FacultyMemberAttendanceLineViewModel.StateEnum.LATEANDLEFTEARLY -> R.id.lleRadioButton
            FacultyMemberAttendanceLineViewModel.StateEnum.EXECUSE -> R.id.eRadioButton
        }
    }

    /**
     * Any id not listed, such as the -1 a RadioGroup reports when its selection is cleared, falls
     * back to Absent.
     */
    private fun getState(radioButtonId: Int): FacultyMemberAttendanceLineViewModel.StateEnum {
        return when(radioButtonId) {
            R.id.pRadioButton -> FacultyMemberAttendanceLineViewModel.StateEnum.PRESENT
            R.id.aRadioButton -> FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT
            R.id.lRadioButton -> FacultyMemberAttendanceLineViewModel.StateEnum.LATE
            R.id.leRadioButton -> FacultyMemberAttendanceLineViewModel.StateEnum.LEFTEARLY
            R.id.lleRadioButton -> FacultyMemberAttendanceLineViewModel.StateEnum.LATEANDLEFTEARLY
            R.id.eRadioButton -> FacultyMemberAttendanceLineViewModel.StateEnum.EXECUSE
            else -> FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT
        }
    }
}
