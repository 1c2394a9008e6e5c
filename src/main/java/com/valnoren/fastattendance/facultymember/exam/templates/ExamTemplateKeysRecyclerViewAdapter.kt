/*
 * Binds each answer sheet to a card whose title shows the string form of the sheet's model.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.ExamTemplateAnswerSheetOutputModel

class ExamTemplateKeysRecyclerViewAdapter(data: List<ExamTemplateAnswerSheetOutputModel>?) : BaseQuickAdapter<ExamTemplateAnswerSheetOutputModel, BaseViewHolder>(R.layout.card_view_exam_template_item, data) {
    override fun convert(helper: BaseViewHolder?, item: ExamTemplateAnswerSheetOutputModel?) {
        // When the item or its model is null, the title text is set to null.
        helper?.setText(R.id.examTitleTextView, item?.model?.toString())
    }
}
