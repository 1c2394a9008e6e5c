/*
 * Lists chat groups with one card per group that shows the group's name and creation time. The
 * base adapter inflates the group card and calls convert for each row it binds.
 */
package com.valnoren.fastattendance.facultymember.communication.chat.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.ChatGroupViewModel

class FacultyMemberChatGroupsRecyclerViewAdapter : BaseQuickAdapter<ChatGroupViewModel, BaseViewHolder> {

    constructor(data: List<ChatGroupViewModel>) : super(R.layout.card_view_chat_group, data);

    override fun convert(helper: BaseViewHolder?, item: ChatGroupViewModel?) {
        // With no item or no creation time the date text is null; otherwise it is formatted as
        // year-month-day and 24-hour hour:minute:second.
        var createdAt : String? = if (item != null && item.createdAt != null) item!!.createdAt.toString("yyyy-MM-dd HH:mm:ss") else null
        helper?.setText(R.id.groupCreatedDate, createdAt)
        helper?.setText(R.id.groupTitleTextView, item?.name)
    }
}
