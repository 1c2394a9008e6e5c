/*
 * Lists the students who voted, showing each vote's student name as the title and the university
 * id as the description.
 */
package com.valnoren.fastattendance.facultymember.poll.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.VoteOutputModel

class FacultyMemberStudentVoteRecyclerViewAdapter(data: List<VoteOutputModel>) :
    BaseQuickAdapter<VoteOutputModel, BaseViewHolder>(R.layout.card_view_facultymember_student_vote, data) {

    override fun convert(helper: BaseViewHolder?, item: VoteOutputModel?) {
        // A vote whose student is null passes null to both setText calls.
        helper?.setText(R.id.titleTextView, item?.student?.name)
        helper?.setText(R.id.descriptionTextView, item?.student?.universityId)
    }


}
