/*
 * Binds each student record to a student-change card: name, university id and display name go
 * straight into text views, and the creation time is converted to a Joda DateTime and formatted as
 * a timestamp string. BaseQuickAdapter calls convert once per bound row.
 */
package com.valnoren.fastattendance.facultymember.students.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.StudentViewModel
import org.joda.time.DateTime

class FacultyMemberStudentChangesRecyclerViewAdapter(data: List<StudentViewModel>?):
    BaseQuickAdapter<StudentViewModel, BaseViewHolder>(R.layout.card_view_student_change, data) {

    override fun convert(helper: BaseViewHolder?, item: StudentViewModel?) {
        helper?.setText(R.id.nameTextView, item?.name)
        helper?.setText(R.id.universityIdTextView, item?.universityId)
        helper?.setText(R.id.nicknameTextView, item?.displayName)

        // A null item or null createdAt makes createdDateString null through the safe-call chain,
        // and that null is passed to setText unchanged.
        val createdDateString = item?.createdAt?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")
        helper?.setText(R.id.createdTextView, createdDateString)
    }
}
