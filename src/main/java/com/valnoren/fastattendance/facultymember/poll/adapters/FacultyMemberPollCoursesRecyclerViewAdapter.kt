/*
 * Binds each faculty member course to a card showing its title. The card's closeButton is
 * registered as a child-click target, so whoever sets the adapter's child-click listener handles
 * removal.
 */
package com.valnoren.fastattendance.facultymember.poll.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberPollCoursesRecyclerViewAdapter(data: List<FacultyMemberCourseViewModel>?) :
    BaseQuickAdapter<FacultyMemberCourseViewModel, BaseViewHolder>(R.layout.card_view_broadcast_course, data) {

    override fun convert(helper: BaseViewHolder?, item: FacultyMemberCourseViewModel?) {
        helper?.setText(R.id.courseTitleTextView, item?.title)
        helper?.addOnClickListener(R.id.closeButton)
    }


}
