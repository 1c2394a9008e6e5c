/*
 * Shows each exam as a card with its title in the title text view, one card per item in the list
 * passed in.
 */
package com.valnoren.fastattendance.facultymember.exam.course.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.ExamOutputModel

class ExamListRecyclerViewAdapter(data: List<ExamOutputModel>?) : BaseQuickAdapter<ExamOutputModel, com.chad.library.adapter.base.BaseViewHolder>(R.layout.card_view_exam_template_item, data) {
    override fun convert(helper: BaseViewHolder?, item: ExamOutputModel?) {
        helper?.setText(R.id.examTitleTextView,item?.title)
    }
}
