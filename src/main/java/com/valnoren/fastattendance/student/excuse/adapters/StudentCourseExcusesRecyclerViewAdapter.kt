/*
 * Binds each excuse into a card row showing its attendance date and creation date as yyyy-MM-dd
 * text. It also colours the state label by the excuse's state value.
 */
package com.valnoren.fastattendance.student.excuse.adapters

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.StudentExecuseViewModel

class StudentCourseExcusesRecyclerViewAdapter(data: List<StudentExecuseViewModel>?): BaseQuickAdapter<StudentExecuseViewModel, BaseViewHolder>(R.layout.card_view_student_excuse_line, data){
    override fun convert(helper: BaseViewHolder?, item: StudentExecuseViewModel?) {
        val attendanceDate = item?.attendanceDate?.toString("yyyy-MM-dd")
        val createdDate = item?.createdAt?.toString("yyyy-MM-dd")
        helper?.setText(R.id.studentTextView, attendanceDate)
        helper?.setText(R.id.progressTextView, createdDate)
        val sateTextView: TextView? = helper?.getView(R.id.sateTextView)
        // Rejected is red and accepted is green; any other state, a null state or a null item gets
        // dark gray.
        when(item?.sate) {
            StudentExecuseViewModel.SateEnum.REJECTED -> sateTextView?.setTextColor(Color.RED)
            StudentExecuseViewModel.SateEnum.ACCEPTED -> sateTextView?.setTextColor(Color.GREEN)
            else -> sateTextView?.setTextColor(Color.DKGRAY)
        }
        // A null state sets null text, so the label shows nothing while keeping the gray colour.
        sateTextView?.text = item?.sate?.toString()
    }
}
