/*
 * Lists the recipients of a broadcast, one card per student line showing the student's name and
 * university id. A seen marker is shown only for students who have seen the message.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast.adapters

import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.StudentBroadcastMessageLineViewModel

class FacultyMemberRecipientRecyclerViewAdapter : BaseQuickAdapter<StudentBroadcastMessageLineViewModel, BaseViewHolder> {

    constructor(data: List<StudentBroadcastMessageLineViewModel>) : super(R.layout.card_view_broadcast_recipient, data);

    override fun convert(helper: BaseViewHolder?, item: StudentBroadcastMessageLineViewModel?) {
        val seenImageView = helper?.getView<ImageView>(R.id.seenImageView);
        // A missing item or student leaves both the name and id texts null instead of throwing.
        val name: String? = if (item != null && item.student != null) item.student.name else null
        helper?.setText(R.id.nameTextView, name);
        val id: String? = if (item != null && item.student != null) item.student.universityId else null
        helper?.setText(R.id.idTextView, id);
        // A null seen flag counts as not seen, so the marker is hidden unless the flag is
        // explicitly true. Both branches are set because rows are recycled.
        val seen : Boolean = if (item != null && item.seen != null) item.seen else false;
        if(seen){
            seenImageView?.visibility = View.VISIBLE;
        }else{
            seenImageView?.visibility = View.GONE;
        }
    }
}
