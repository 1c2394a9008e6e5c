/*
 * Shows each attendance filter's title, symbol and total on a card, and draws the underline only
 * under the entry whose index in data equals selected.
 */
package com.valnoren.fastattendance.student.attendance.adapters

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

class StudentAttendanceFilterRecyclerViewAdapter(data : List<AttendanceFilter>): BaseQuickAdapter<StudentAttendanceFilterRecyclerViewAdapter.AttendanceFilter, BaseViewHolder>(R.layout.card_view_facultymember_attendance_filter, data) {
    class AttendanceFilter{
        var title : String = "All"
        var total : Int = 0
        var symbol : String = "-"
    }

    /**
     * Index into data of the highlighted filter; convert compares against it, so a change shows
     * only after rows are rebound.
     */
    var selected = 0

    override fun convert(helper: BaseViewHolder?, item: AttendanceFilter?) {
        helper?.setText(R.id.stateTextView, item?.title)
        helper?.setText(R.id.symbolTextView, item?.symbol)
        helper?.setText(R.id.totalTextView, item?.total.toString())
        val underline = helper?.getView<View>(R.id.underlineView)
        // AttendanceFilter does not override equals, so indexOf matches by reference; an item not
        // found gives -1 and keeps the underline hidden.
        val position = data.indexOf(item)
        if (selected == position)
            underline?.visibility = View.VISIBLE
        else
            underline?.visibility = View.INVISIBLE
    }

}
