/*
 * Draws each exam template as a card whose only content is its title; the fragment supplies the
 * data and replaces it through BaseQuickAdapter.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.ExamTemplateOutputModel

class ExamTemplateListRecyclerViewAdapter(
    data: List<ExamTemplateOutputModel>) : BaseQuickAdapter<ExamTemplateOutputModel, BaseViewHolder>(R.layout.card_view_exam_template_item, data){
    override fun convert(helper: BaseViewHolder?, item: ExamTemplateOutputModel?) {
        // A missing item or title leaves the title view empty.
        helper?.setText(R.id.examTitleTextView, item?.title)
    }
}
