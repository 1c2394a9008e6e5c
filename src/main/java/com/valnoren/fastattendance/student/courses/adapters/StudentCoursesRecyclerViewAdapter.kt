package com.valnoren.fastattendance.student.courses.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.StudentCourseViewModel

class StudentCoursesRecyclerViewAdapter(staff: List<StudentCourseViewModel>) : BaseQuickAdapter<StudentCourseViewModel, BaseViewHolder>(R.layout.card_view_facultymember_course, staff) {
    override fun convert(helper: BaseViewHolder, item: StudentCourseViewModel) {
        // set data here

        helper.setText(R.id.courseTitle, item.title)
        // "hh" is the 12-hour field and no am/pm marker is included, so 14:05:09 renders as
        // 02:05:09.
        helper.setText(R.id.courseDate, item.createdAt.toDateTime().toString("yyyy-MM-dd HH:mm:ss"))
    }
}
