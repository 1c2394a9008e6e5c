/*
 * Fills one course-warning card per WarningViewModel with the creation time, the student's name
 * and university id, a display text for the warning type, and the message.
 */
package com.valnoren.fastattendance.facultymember.warning.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.WarningViewModel
import dorlatro.toDisplayText

class FacultyMemberCourseWarningsRecyclerViewAdapter(data: List<WarningViewModel>) : BaseQuickAdapter<WarningViewModel, BaseViewHolder>(R.layout.card_view_facultymember_course_warning, data) {
    override fun convert(helper: BaseViewHolder?, item: WarningViewModel?) {
        // Formats the creation time to the second with a fixed 24-hour pattern. It stays null when
        // the item or createdAt is null. The history adapter instead prints createdAt's own
        // toString.
        val createdAt = item?.createdAt?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")
        if (helper != null) {
            helper.setText(R.id.warningDateTextView,createdAt)
        }
        if (helper != null) {
            helper.setText(R.id.studentNameTextView,item?.student?.name)
        }
        if (helper != null) {
            helper.setText(R.id.studentIdTextView,item?.student?.universityId)
        }
        if (helper != null) {
            helper.setText(R.id.warningTypeTextView, item?.type?.toDisplayText())
        }
        if (helper != null) {
            helper.setText(R.id.warningMessageTextView,item?.message)
        }
    }
}
