/*
 * Binds each ActivityOutputModel to a card_view_activity row through BaseQuickAdapter, which calls
 * convert once per displayed item with a reusable view holder. convert copies the sender, course
 * title, content and formatted creation time into text views, turns the type into a localized
 * label through localizedActivityType, and shows the seen marker only for unseen items.
 */
package com.valnoren.fastattendance.student.activities.adapters

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import io.swagger.client.model.ActivityOutputModel

class StudentActivitiesRecyclerViewAdapter(data: List<ActivityOutputModel>):
				BaseQuickAdapter<ActivityOutputModel, BaseViewHolder>(R.layout.card_view_activity, data) {
		override fun convert(helper: BaseViewHolder?, item: ActivityOutputModel?) {

				// "HH" is the 24-hour hour, so 15:30:00 prints as 15:30:00.
				val createdDate = item?.createdAt?.toString("yyyy-MM-dd HH:mm:ss")

				helper?.setText(R.id.fromTextView, item?.fromUserName)
				helper?.setText(R.id.courseTitleTextView, item?.courseTitle)
				helper?.setText(R.id.contentTextView, item?.content)
				helper?.setText(R.id.dateTextView, createdDate)
				// A null item or a null type throws here, so every bound item needs a type.
				helper?.setText(R.id.activityTypeTextView, localizedActivityType(item?.type!!))

				val seenTextView = helper?.getView<TextView>(R.id.seenTextView)
				// A null isSeen counts as unseen, so the marker shows. Visibility is set in both
				// branches because holders are reused and would otherwise keep the previous item's
				// state.
				if (item?.isSeen ?: false){
						seenTextView?.visibility = View.GONE
				}else {
						seenTextView?.visibility = View.VISIBLE
				}
		}

		/**
		 * Reads labels through the adapter's mContext, so it returns null when that context is
		 * null, and it returns an empty string for any type not listed.
		 */
		fun localizedActivityType(type: ActivityOutputModel.TypeEnum): String? {
				return when (type) {
						ActivityOutputModel.TypeEnum.BROADCASTMESSAGE -> mContext?.getString(R.string.broadcastMessage)
						ActivityOutputModel.TypeEnum.PRIVATEMESSAGE -> mContext?.getString(R.string.privateMessage)
						ActivityOutputModel.TypeEnum.EXCUSEREQUEST -> mContext?.getString(R.string.excuseRequest)
						ActivityOutputModel.TypeEnum.EXCUSEREPLY -> mContext?.getString(R.string.excuseReply)
						ActivityOutputModel.TypeEnum.WARNINGMESSAGE -> mContext?.getString(R.string.warning)
						ActivityOutputModel.TypeEnum.COMMENTONBROADCASTMESSAGE -> mContext?.getString(R.string.commentOnBroadcast)
						ActivityOutputModel.TypeEnum.MENTIONONBROADCASTMESSAGE -> mContext?.getString(R.string.mention)
						ActivityOutputModel.TypeEnum.BOOKSPRIVATEMESSAGE -> mContext?.getString(R.string.booksPrivateMessage)
						ActivityOutputModel.TypeEnum.EVENTSPRIVATEMESSAGE -> mContext?.getString(R.string.eventsPrivateMessage)
						ActivityOutputModel.TypeEnum.ADMINNOTIFICATION -> mContext?.getString(R.string.adminNotification)
						ActivityOutputModel.TypeEnum.IMPORTANTNOTICE -> mContext?.getString(R.string.systemNotification)
						ActivityOutputModel.TypeEnum.CHATMESSAGE -> mContext?.getString(R.string.chatMessage)
						ActivityOutputModel.TypeEnum.POLL -> mContext?.getString(R.string.poll)
						else -> ""
				}
		}
}
