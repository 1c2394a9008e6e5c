/*
 * Lists the courses chosen for a broadcast, with one card per course that shows its title.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberBroadcastCoursesRecyclerViewAdapter : BaseQuickAdapter<FacultyMemberCourseViewModel, BaseViewHolder> {

    constructor(data: List<FacultyMemberCourseViewModel>) : super(R.layout.card_view_broadcast_course, data);

    override fun convert(helper: BaseViewHolder?, item: FacultyMemberCourseViewModel?) {
        helper?.setText(R.id.courseTitleTextView,item?.title);
        // Registering the close button sends taps on it to the adapter's item-child click
        // listener, and the adapter leaves the handling to that listener.
        helper?.addOnClickListener(R.id.closeButton);
    }
}
