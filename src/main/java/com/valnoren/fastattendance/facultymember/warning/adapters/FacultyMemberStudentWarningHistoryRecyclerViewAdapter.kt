/*
 * Binds each WarningViewModel in a student's warning history to a card showing the warning type's
 * display text and its creation time.
 */
package com.valnoren.fastattendance.facultymember.warning.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.WarningViewModel
import dorlatro.toDisplayText

class FacultyMemberStudentWarningHistoryRecyclerViewAdapter(data: List<WarningViewModel>) : BaseQuickAdapter<WarningViewModel, BaseViewHolder>(R.layout.card_view_facultymember_student_warning_history, data) {
    override fun convert(helper: BaseViewHolder?, item: WarningViewModel?) {
        if (helper != null) {
            helper.setText(R.id.warningTypeTextView, item?.type?.toDisplayText())
        }
        if (helper != null) {
            // Uses createdAt's own toString instead of a fixed pattern, so the shown format
            // depends on that type.
            helper.setText(R.id.warningDateTextView, item?.createdAt?.toString())
        }
    }
}
