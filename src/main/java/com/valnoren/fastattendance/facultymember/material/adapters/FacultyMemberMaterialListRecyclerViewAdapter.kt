/*
 * Binds course material items to material cards, one card per item. Each card shows the item's
 * title, its creation date formatted as yyyy-MM-dd, and an icon picked from its file extension by
 * iconForExtention.
 */
package com.valnoren.fastattendance.facultymember.material.adapters

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.CourseMaterialItemOutputModel

import java.util.Locale

class FacultyMemberMaterialListRecyclerViewAdapter(data: List<CourseMaterialItemOutputModel?>?) :
    BaseQuickAdapter<CourseMaterialItemOutputModel?, BaseViewHolder>(R.layout.card_view_material_item, data) {
    override fun convert(helper: BaseViewHolder?, item: CourseMaterialItemOutputModel?) {
        val dateTime = item?.createdAt
        val createdDate = dateTime?.toString("yyyy-MM-dd")
        helper?.setText(R.id.materialItmeTitleTextView, item?.title)
        helper?.setText(R.id.materialItemCreatedDateTextView, createdDate)
        // A null extension is passed as an empty string, which matches no case and so gets the
        // generic file icon.
        helper?.getView<ImageView?>(R.id.typeImageView)?.setImageResource(iconForExtention(item?.extention ?: ""))
    }
    
    fun iconForExtention(ext: String): Int {
        // Lowercasing lets "PDF" or "Docx" match the same icons as "pdf" or "docx". Any extension
        // not listed, such as "txt", falls through to the generic file icon.
        return when(ext.lowercase(Locale.getDefault())) {
            "doc", "docx" -> R.drawable.doc;
            "pdf" -> R.drawable.pdf;
            "jpg", "jpeg" -> R.drawable.jpg;
            "mp3" -> R.drawable.mp3;
            "xls", "xlsx", "csv" -> R.drawable.xls;
            "zip" -> R.drawable.zip;
            "ppt", "pptx" -> R.drawable.ppt;
            "mp4", "mov" -> R.drawable.mp4;
            else -> R.drawable.file
        }
    }
}
