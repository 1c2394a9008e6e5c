/*
 * Shows one card per past excuse, writing its attendance date as yyyy-MM-dd HH:mm:ss text and its
 * sate value; a null item or date gives null text instead of throwing.
 */
package com.valnoren.fastattendance.facultymember.excuse.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.ExecuseViewModel

class FacultyMemberStudentExcuseHistoryRecyclerViewAdapter(data: List<ExecuseViewModel>?)
    : BaseQuickAdapter<ExecuseViewModel, BaseViewHolder>(R.layout.card_view_facultymember_excuse_history, data)
{
    override fun convert(helper: BaseViewHolder?, item: ExecuseViewModel?)
    {
        val attendanceDate = item?.attendanceDate?.toDateTime()?.toString("yyyy-MM-dd HH:mm:ss")

        helper?.setText(R.id.attendanceDate, attendanceDate )
        helper?.setText(R.id.status , item?.sate?.toString() )
    }
}
