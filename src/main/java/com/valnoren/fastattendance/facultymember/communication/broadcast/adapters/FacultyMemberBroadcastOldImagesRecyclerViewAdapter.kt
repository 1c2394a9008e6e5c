/*
 * Lists images a broadcast already holds, given as URI strings, and shows each one in a drawee
 * view with a close button exposed to the owner's child-click listener.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.valnoren.fastattendance.R

class FacultyMemberBroadcastOldImagesRecyclerViewAdapter : BaseQuickAdapter<String, BaseViewHolder> {

    constructor(data: List<String>) : super(R.layout.card_view_broadcast_old_image, data);

    override fun convert(helper: BaseViewHolder?, item: String?) {
        val simpleDraweeView = helper?.getView<SimpleDraweeView>(R.id.simpleDraweeView)
        // The drawee view takes the string as a URI and fetches the image itself.
        simpleDraweeView?.setImageURI(item)
        helper?.addOnClickListener(R.id.closeButton);
    }
}
