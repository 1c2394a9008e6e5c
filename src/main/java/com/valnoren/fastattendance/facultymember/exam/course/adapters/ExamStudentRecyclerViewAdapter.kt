/*
 * Fills a student card from each StudentExamScore: name, university id and exam id come from the
 * student, and score and model come from the attached answer sheet.
 */
package com.valnoren.fastattendance.facultymember.exam.course.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

class ExamStudentRecyclerViewAdapter(data: List<StudentExamScore>?) : BaseQuickAdapter<StudentExamScore, com.chad.library.adapter.base.BaseViewHolder>(R.layout.card_view_student_exam_info, data) {
    override fun convert(helper: BaseViewHolder?, item: StudentExamScore?) {
        helper?.setText(R.id.studentNameTextView,item?.name)
        helper?.setText(R.id.universityIdTextView,item?.universityId)
        helper?.setText(R.id.goUniExamIdTextView,item?.goUniExamId)
        // Score text appears only when a sheet with a mark exists; otherwise the field is set to
        // null.
        helper?.setText(R.id.scoreTextView,if(item!=null&&item?.studentAnswer!=null&&item.studentAnswer?.mark!=null) item.studentAnswer?.mark.toString() else null)
        helper?.setText(R.id.examModelTextView,if(item?.studentAnswer!=null) item.studentAnswer?.model?.toString() else null)
    }
}
