/*
 * Binds each WarningDayModel in a draggable list to a card, showing its warning type and number of
 * days as text.
 */
package com.valnoren.fastattendance.facultymember.warning.adapters

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.WarningDayModel

class FacultyMemberBulkWarningsRecyclerViewAdapter(data: List<WarningDayModel>) : BaseItemDraggableAdapter<WarningDayModel, BaseViewHolder>(R.layout.card_view_facultymember_warning_day,data) {
    override fun convert(helper: BaseViewHolder?, item: WarningDayModel?) {
        if (helper != null) {
            // The safe calls turn a missing item or field into null text rather than the string
            // "null".
            helper.setText(R.id.warningTypeTextView,item?.warningType?.toString())
        }
        if (helper != null) {
            helper.setText(R.id.absentDaysTextView,item?.numberOfDays?.toString())
        }
    }
}
