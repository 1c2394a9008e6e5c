/*
 * Lists the local image files picked for a broadcast by loading each file into its card's image
 * view through a file URI. The card's close button is exposed to the owner's child-click listener.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast.adapters

import android.net.Uri
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import java.io.File

class FacultyMemberBroadcastImagesRecyclerViewAdapter : BaseQuickAdapter<File, BaseViewHolder> {

    constructor(data: List<File>) : super(R.layout.card_view_broadcast_image, data);

    override fun convert(helper: BaseViewHolder?, item: File?) {
        val imageView = helper?.getView<ImageView>(R.id.imageView)
        // The plain image view loads the picture again each time a recycled row is bound.
        imageView?.setImageURI(Uri.fromFile(item));
        helper?.addOnClickListener(R.id.closeButton);
    }
}
