/*
 * Renders each student attendance line as a date plus a localized state label, coloured by state.
 * convert formats the date, turns the state into text through getLocalizedState using the
 * adapter's context, then picks the text colour; a null state is labelled as absent but coloured
 * black.
 */
package com.valnoren.fastattendance.student.attendance.adapters

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.StudentAttendanceLine

class StudentAttendancesRecyclerViewAdapter(data: List<StudentAttendanceLine?>): BaseQuickAdapter<StudentAttendanceLine, BaseViewHolder>(R.layout.card_view_student_attendance_line, data) {

    override fun convert(helper: BaseViewHolder?, item: StudentAttendanceLine?) {
        // A null item or date passes null to setText instead of a formatted string.
        val dateString = item?.attendaceDate?.toString("yyyy-MM-dd")
        // The ABSENT fallback applies to the label only; the colour switch below still sees null
        // and takes its else branch.
        val stateString = getLocalizedState(item?.state ?: StudentAttendanceLine.StateEnum.ABSENT)
        helper?.setText(R.id.dateTextView, dateString)
        helper?.setText(R.id.attendanceStateTextView, stateString)

        val stateTextView = helper?.getView<TextView>(R.id.attendanceStateTextView)
        // Only ABSENT, EXECUSE and PRESENT get their own colour; LATE, LEFTEARLY, LATEANDLEFTEARLY
        // and null all end up black.
        when (item?.state) {
            StudentAttendanceLine.StateEnum.ABSENT -> {
                stateTextView?.setTextColor(Color.RED)
            }
            StudentAttendanceLine.StateEnum.EXECUSE -> {
                stateTextView?.setTextColor(Color.BLUE)
            }
            StudentAttendanceLine.StateEnum.PRESENT -> {
                stateTextView?.setTextColor(Color.GREEN)
            }
            else -> {
                stateTextView?.setTextColor(Color.BLACK)
            }
        }
    }

    /**
     * Looks each state up as a string resource through mContext from the base adapter; any value
     * not listed falls back to the present label.
     */
    fun getLocalizedState(state: StudentAttendanceLine.StateEnum) : String {
        return when (state) {
            StudentAttendanceLine.StateEnum.PRESENT -> {
                this.mContext.getString(R.string.present)
            }
            StudentAttendanceLine.StateEnum.ABSENT -> {
                this.mContext.getString(R.string.absent)
            }
            StudentAttendanceLine.StateEnum.EXECUSE -> {
                this.mContext.getString(R.string.excuse)
            }
            StudentAttendanceLine.StateEnum.LATE -> {
                this.mContext.getString(R.string.late)
            }
            StudentAttendanceLine.StateEnum.LEFTEARLY -> {
                this.mContext.getString(R.string.leftEarly)
            }
            StudentAttendanceLine.StateEnum.LATEANDLEFTEARLY -> {
                this.mContext.getString(R.string.lateLefftEarly)
            }
            else -> {
                this.mContext.getString(R.string.present)
            }
        }
    }
}
