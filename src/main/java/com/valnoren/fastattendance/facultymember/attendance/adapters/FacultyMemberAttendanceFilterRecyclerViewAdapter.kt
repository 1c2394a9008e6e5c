/*
 * Renders a strip of attendance filters, each card showing a title, symbol and count. Only the
 * card whose position equals selected gets a visible underline. Changing selected redraws nothing
 * by itself, so the list must be refreshed afterwards.
 */
package com.valnoren.fastattendance.facultymember.attendance.adapters

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

class FacultyMemberAttendanceFilterRecyclerViewAdapter(
    data: MutableList<AttendanceFilter>?
) : BaseQuickAdapter<FacultyMemberAttendanceFilterRecyclerViewAdapter.AttendanceFilter, BaseViewHolder>(R.layout.card_view_facultymember_attendance_filter, data) {
    public class AttendanceFilter {
        /**
         * Defaults describe the unfiltered choice: title All, symbol "-", count 0.
         */
        var title : String = "All"
        var symbol : String = "-"
        var total : Int = 0
    }

    /**
     * Position in data of the underlined filter; 0 marks the first one.
     */
    var selected : Int = 0

    override fun convert(helper: BaseViewHolder?, item: AttendanceFilter?) {
        helper?.setText(R.id.stateTextView, item?.title)

        helper?.setText(R.id.symbolTextView, item?.symbol)

        helper?.setText(R.id.totalTextView, item?.total.toString())

        val view  = helper?.getView<View>(R.id.underlineView)

        // AttendanceFilter does not override equals, so indexOf matches by identity and finds this
        // exact object.
        val index = data.indexOf(item)
        if (selected == index)
            view?.visibility = View.VISIBLE
        else
            view?.visibility = View.INVISIBLE
    }

}
