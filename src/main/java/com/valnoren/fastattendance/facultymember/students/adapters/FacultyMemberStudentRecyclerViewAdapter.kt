/*
 * Binds each student to a plain card showing only name and university id; convert runs for every
 * bound row, and safe calls skip the binding when helper is null.
 */
package com.valnoren.fastattendance.facultymember.students.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.StudentViewModel

class FacultyMemberStudentRecyclerViewAdapter(data: List<StudentViewModel>?): BaseQuickAdapter<StudentViewModel, BaseViewHolder>(R.layout.card_view_facultymember_student, data) {
    override fun convert(helper: BaseViewHolder?, item: StudentViewModel?) {
        helper?.setText(R.id.nameTextView, item?.name)
        helper?.setText(R.id.universityIdTextView, item?.universityId)
    }
}
