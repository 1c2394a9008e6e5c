/*
 * Renders each picked File as an image card by turning the file into a file URI for the card's
 * ImageView.
 */
package com.valnoren.fastattendance.facultymember.poll.adapters

import android.net.Uri
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import java.io.File

/**
 * Shows picked image files; removal goes through the child-click listener on closeButton.
 */
class FacultyMemberPollImagesRecyclerViewAdapter(data: List<File>?) :
    BaseQuickAdapter<File, BaseViewHolder>(R.layout.card_view_broadcast_image, data) {

    override fun convert(helper: BaseViewHolder?, item: File?) {

        val imageView = helper?.getView<ImageView>(R.id.imageView)
        // setImageURI reads the file on the calling thread each time a card is bound.
        imageView?.setImageURI(Uri.fromFile(item))
        helper?.addOnClickListener(R.id.closeButton)
    }


}
