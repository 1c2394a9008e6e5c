/*
 * Shows one card per student with the totals for each attendance state and a mark derived from the
 * course. Each card also has a warning button and a detail button. Both buttons share this adapter
 * as click listener, and each gets a TypeHolder tag holding the row position and an action name.
 * onClick reads the tag back, looks up the summary at that position and calls sendWarningHandler
 * or viewDetailHandler.
 */
package com.valnoren.fastattendance.facultymember.attendance.adapters

import android.view.View
import android.widget.Button
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.AttendanceSummaryViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberAttendanceSummaryRecyclerViewAdapter(
    data: List<AttendanceSummaryViewModel>,
    course : FacultyMemberCourseViewModel
) : BaseQuickAdapter<AttendanceSummaryViewModel, BaseViewHolder>(R.layout.card_view_facultymember_attendance_summary, data),
    View.OnClickListener {
    /**
     * Read on every bind, so replacing it only affects cards redrawn afterwards.
     */
    var course : FacultyMemberCourseViewModel? = course
    /**
     * Both handlers default to no-ops until assigned.
     */
    var sendWarningHandler : (AttendanceSummaryViewModel) -> Unit = { _ -> }
    var viewDetailHandler : (AttendanceSummaryViewModel) -> Unit = { _ -> }

    override fun convert(
        helper: BaseViewHolder?,
        item: AttendanceSummaryViewModel?
    ) {
        helper?.setText(R.id.name, item?.studentName)
        helper?.setText(R.id.universityId, item?.studentUniversityId)

        helper?.setText(R.id.totalPresentTextView, item?.totalPresent.toString())
        helper?.setText(R.id.totalAbsentTextView, item?.totalAbsent.toString())
        helper?.setText(R.id.totalLateTextView, item?.totalLate.toString())
        helper?.setText(R.id.totalLeftEarlyTextView, item?.totalLeftEarly.toString())
        helper?.setText(R.id.totalLateLeftEarlyTextView, item?.totalLateAndLeftEarly.toString())
        helper?.setText(R.id.totalExcuseTextView, item?.totalExecuse.toString())

        // With no course the mark shows as 0.00 / 0.00.
        val attendanceMark = course?.attendanceMark ?: 0.0
        // Each absence deducts the absent mark from the full attendance mark, never below zero
        var percentage =
            attendanceMark - (course?.absentMark ?: 0.0) * (item?.totalAbsent?: 0)
        // Example: attendanceMark 10 and absentMark 2 give 4.00 / 10.00 after 3 absences; 6
        // absences give -2, clamped to 0.00 / 10.00.
        if (percentage < 0)
            percentage = 0.0
        // String.format uses the device's default locale, so the decimal separator can be a comma.
        var percentageString = String.format("%.2f / %.2f", percentage, attendanceMark)
        helper?.setText(R.id.percentageTextView, percentageString)

        val warningButton = helper?.getView<Button>(R.id.warningButton) as Button
        val viewDetailButton = helper?.getView<Button>(R.id.viewDetailButton) as Button

        // The position is captured at bind time, and onClick indexes data with it directly.
        val index = data.indexOf(item)

        val warningTypeHolder = TypeHolder(index, "warning")
        val detailTypeHolder = TypeHolder(index, "detail")

        warningButton.tag = warningTypeHolder
        viewDetailButton.tag = detailTypeHolder

        // Reassigned on every bind, so a recycled button is rewired with its new tag.
        warningButton.setOnClickListener(this)
        viewDetailButton.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        val typeHolder = view?.tag as TypeHolder
        val summary = data[typeHolder.index]

        // Any type other than "warning" is treated as a detail request.
        if (typeHolder.type == "warning")
            sendWarningHandler(summary)
        else viewDetailHandler(summary)
    }

    /**
     * Pairs a row position with an action name so one listener can serve both buttons.
     */
    class TypeHolder(var index: Int, var type : String) {

    }
}
