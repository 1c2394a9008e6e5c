/*
 * Binds each StudentCourseViewModel to a card_view_facultymember_course row for BaseQuickAdapter,
 * showing the course title and its creation time converted with toDateTime.
 */
package com.valnoren.fastattendance.student.courses.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.StudentCourseViewModel

class StudentCoursesRecyclerViewAdapter(staff: List<StudentCourseViewModel>) : BaseQuickAdapter<StudentCourseViewModel, BaseViewHolder>(R.layout.card_view_facultymember_course, staff) {
    /**
     * BaseQuickAdapter calls this for each row it binds, passing that row's item.
     */
    override fun convert(helper: BaseViewHolder, item: StudentCourseViewModel) {
        // set data here

        helper.setText(R.id.courseTitle, item.title)
        // "HH" is the 24-hour field, so 14:05:09 renders as 14:05:09.
        helper.setText(R.id.courseDate, item.createdAt.toDateTime().toString("yyyy-MM-dd HH:mm:ss"))
    }
}
