/*
 * Shows each course material item as a card with its title, its creation date and an icon picked
 * from its file extension. The adapter inflates card_view_material_item for each row, and convert
 * fills the views, asking iconForExtention for the icon.
 */
package com.valnoren.fastattendance.student.material.adapters

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.CourseMaterialItemOutputModel

import org.joda.time.DateTime

class StudentMaterialListRecyclerViewAdapter(data: List<CourseMaterialItemOutputModel>?)
    : BaseQuickAdapter<CourseMaterialItemOutputModel, BaseViewHolder>(R.layout.card_view_material_item, data) {
    override fun convert(helper: BaseViewHolder?, item: CourseMaterialItemOutputModel?) {

        val createdAt: DateTime? = item?.createdAt
        // The date text stays null when the item or its createdAt is null; otherwise it is
        // formatted with the pattern yyyy-MM-dd, so no time part is shown.
        val createdAtValue: String? = if (item == null) null else if (createdAt == null) null else {
            createdAt.toString("yyyy-MM-dd")
        }

        helper?.setText(R.id.materialItmeTitleTextView, item?.title)
        helper?.setText(R.id.materialItemCreatedDateTextView, createdAtValue)

        // A null extension becomes the empty string, which matches no case and gets the generic
        // file icon.
        helper?.getView<ImageView>(R.id.typeImageView)?.setImageResource(iconForExtention(item?.extention ?: ""))
    }

    fun iconForExtention(ext: String): Int {
        // Matching ignores case, so "PDF" and "pdf" both give the pdf icon. Several extensions
        // share one icon, for example csv, xls and xlsx all give the xls drawable.
        return when (ext.toLowerCase()) {
            "docx" -> R.drawable.doc
            "doc" -> R.drawable.doc

            "mp4" -> R.drawable.mp4
            "mov" -> R.drawable.mp4

            "jpg" -> R.drawable.jpg
            "jpeg" -> R.drawable.jpg

            "xlsx" -> R.drawable.xls
            "xls" -> R.drawable.xls
            "csv" -> R.drawable.xls

            "pptx" -> R.drawable.ppt
            "ppt" -> R.drawable.ppt

            "mp3" -> R.drawable.mp3
            "pdf" -> R.drawable.pdf
            "zip" -> R.drawable.zip

            else -> R.drawable.file
        }
    }
}
