/*
 * Binds each faculty member course to a card layout, showing its title and its creation time
 * formatted as year, month, day and 24-hour clock time.
 */
package com.valnoren.fastattendance.facultymember.courses.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberCoursesRecyclerViewAdapter(data: List<FacultyMemberCourseViewModel>?) : BaseQuickAdapter<FacultyMemberCourseViewModel, BaseViewHolder>(R.layout.card_view_facultymember_course, data) {
    override fun convert(helper: BaseViewHolder, item: FacultyMemberCourseViewModel) {
        helper.setText(R.id.courseTitle, item.title)
        // HH is the 24-hour hour, so a course created at 2:05 pm shows its time as 14:05:00.
        helper.setText(R.id.courseDate, item.createdAt.toDateTime().toString("yyyy-MM-dd HH:mm:ss"))
    }
}
