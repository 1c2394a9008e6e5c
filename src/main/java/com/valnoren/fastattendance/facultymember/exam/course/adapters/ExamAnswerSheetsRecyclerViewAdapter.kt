/*
 * Shows each exam answer sheet as a card, with the sheet's model as text in the title field; a
 * null item or model leaves the title empty.
 */
package com.valnoren.fastattendance.facultymember.exam.course.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.ExamAnswerSheetOutputModel

class ExamAnswerSheetsRecyclerViewAdapter(data: List<ExamAnswerSheetOutputModel>?) : BaseQuickAdapter<ExamAnswerSheetOutputModel, com.chad.library.adapter.base.BaseViewHolder>(R.layout.card_view_exam_template_item, data) {
    override fun convert(helper: BaseViewHolder?, item: ExamAnswerSheetOutputModel?) {
        helper?.setText(R.id.examTitleTextView,item?.model?.toString())
    }
}
