/*
 * Fills one card per student excuse in a list, writing its dates as yyyy-MM-dd HH:mm:ss text and
 * copying the student's name, university id and sate value into the card's text views.
 */
package com.valnoren.fastattendance.facultymember.excuse.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.StudentExecuseViewModel

class FacultyMemberCourseExcuseRecyclerViewAdapter(data : List<StudentExecuseViewModel>)
    : BaseQuickAdapter<StudentExecuseViewModel, BaseViewHolder>(R.layout.card_view_facultymember_course_excuse, data)
{
    override fun convert(helper: BaseViewHolder?, item: StudentExecuseViewModel?)
    {
        // If the item or a date is missing, the safe-call chain yields null instead of throwing,
        // and that null is what reaches the view.
        val attendanceDate = item?.attendanceDate?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")
        val createdAt = item?.createdAt?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")

        helper?.setText(R.id.attendanceDate , attendanceDate)
        helper?.setText(R.id.createdAt , createdAt)
        helper?.setText(R.id.student , item?.student?.name )
        helper?.setText(R.id.studentId , item?.student?.universityId)
        helper?.setText(R.id.status , item?.sate?.toString() )
    }
}
