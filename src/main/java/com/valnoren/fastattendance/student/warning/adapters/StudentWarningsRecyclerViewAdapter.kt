/*
 * Binds each StudentWarningViewModel to a warning card, filling in course title, faculty member
 * name, creation date, warning level and message; BaseQuickAdapter calls convert once for each
 * shown row.
 */
package com.valnoren.fastattendance.student.warning.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.StudentWarningViewModel
import dorlatro.toDisplayText

class StudentWarningsRecyclerViewAdapter(data: List<StudentWarningViewModel>?): BaseQuickAdapter<StudentWarningViewModel, BaseViewHolder>(R.layout.card_view_student_warning, data) {
    override fun convert(helper: BaseViewHolder?, item: StudentWarningViewModel?) {
        // Formatted with the pattern yyyy-MM-dd; a null item or createdAt yields null text.
        val date = item?.createdAt?.toString("yyyy-MM-dd")

        helper?.setText(R.id.courseNameTextView,item?.course?.title)
        helper?.setText(R.id.facultyMemberNameTextView,item?.course?.facultyMemberName)
        helper?.setText(R.id.warningDateTextView,date)
        // The warning type is shown through toDisplayText rather than as its raw value.
        helper?.setText(R.id.warningLevelTextView,item?.type?.toDisplayText())
        helper?.setText(R.id.warningMessageTextView,item?.message)
    }
}
