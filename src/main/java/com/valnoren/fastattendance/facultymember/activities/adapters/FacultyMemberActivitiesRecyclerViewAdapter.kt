/*
 * Binds each ActivityOutputModel to a card_view_activity row for the faculty member's activity
 * list. BaseQuickAdapter calls convert for each row it binds; convert copies the sender, course,
 * content and formatted creation time into the card, asks localizedActivityType for the type
 * label, and shows or hides the unseen marker from isSeen. Type labels come from mContext, so they
 * resolve to null while that context is null.
 */
package com.valnoren.fastattendance.facultymember.activities.adapters

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.ActivityOutputModel

/**
 * list adapter for faculty member activities
 *
 */
class FacultyMemberActivitiesRecyclerViewAdapter(data: List<ActivityOutputModel>?) : BaseQuickAdapter<ActivityOutputModel, BaseViewHolder>(R.layout.card_view_activity, data) {

    override fun convert(helper: BaseViewHolder?, item: ActivityOutputModel?) {
        // Declared as a var so the let block below can assign it.
        var formattedDate : String? = null
        // The pattern uses a 24-hour clock with seconds, so an afternoon hour prints as 13 to 23
        // with no AM/PM marker.
        item?.createdAt?.let {
            // The date text stays null when createdAt is null.
            formattedDate = it.toString("yyyy-MM-dd HH:mm:ss")
        }

        // set activity data to UI
        helper?.setText(R.id.fromTextView, item?.fromUserName)
        helper?.setText(R.id.courseNameTextView, item?.courseTitle)
        helper?.setText(R.id.contentTextView, item?.content)
        helper?.setText(R.id.createdAtTextView, formattedDate)
        // The non-null assertion throws NullPointerException when the item or its type is null, so
        // every bound item must carry a type.
        helper?.setText(R.id.activityTypeTextView, localizedActivityType(item?.type!!))


        // show unseen icon if the activity is not seen
        val seenTextView = helper?.getView<TextView>(R.id.seenTextView)
        // Comparing with true makes a null isSeen, or a null item, count as unseen, so the marker
        // stays visible.
        if (item?.isSeen == true){
            // GONE rather than INVISIBLE means the hidden marker takes no space in the card's
            // layout.
            seenTextView?.visibility = View.GONE
        }else{
            seenTextView?.visibility = View.VISIBLE
        }

    }

    /**
     * get activity localized string for its type
     */
    fun localizedActivityType(type: ActivityOutputModel.TypeEnum) : String? {
        // Each listed type maps to one string resource; any type not listed returns an empty
        // string, which blanks the label view.
        when(type) {
            ActivityOutputModel.TypeEnum.BROADCASTMESSAGE       -> return mContext?.getString(R.string.broadcastMessage)
            ActivityOutputModel.TypeEnum.PRIVATEMESSAGE         -> return mContext?.getString(R.string.privateMessage)
            ActivityOutputModel.TypeEnum.EXCUSEREQUEST      -> return mContext?.getString(R.string.excuseRequest)
            ActivityOutputModel.TypeEnum.EXCUSEREPLY        -> return mContext?.getString(R.string.excuseReply)
            ActivityOutputModel.TypeEnum.WARNINGMESSAGE     -> return mContext?.getString(R.string.warning)
            ActivityOutputModel.TypeEnum.COMMENTONBROADCASTMESSAGE     -> return mContext?.getString(R.string.commentOnBroadcast)
            ActivityOutputModel.TypeEnum.MENTIONONBROADCASTMESSAGE     -> return mContext?.getString(R.string.mention)
            ActivityOutputModel.TypeEnum.BOOKSPRIVATEMESSAGE     -> return mContext?.getString(R.string.booksPrivateMessage)
            ActivityOutputModel.TypeEnum.EVENTSPRIVATEMESSAGE     -> return mContext?.getString(R.string.eventsPrivateMessage)
            ActivityOutputModel.TypeEnum.ADMINNOTIFICATION     -> return mContext?.getString(R.string.adminNotification)
            ActivityOutputModel.TypeEnum.IMPORTANTNOTICE     -> return mContext?.getString(R.string.systemNotification)
            ActivityOutputModel.TypeEnum.CHATMESSAGE     -> return mContext?.getString(R.string.chatMessage)
            ActivityOutputModel.TypeEnum.SCREENCAPTUREBYSTUDENT     -> return mContext?.getString(R.string.screenCaptured)
            else -> return ""
        }
    }
}
