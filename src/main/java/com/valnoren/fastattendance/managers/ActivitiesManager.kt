/*
 * Keeps one cached list of activity records fetched from the server and counts them by activity
 * type. Each loader sends an async API call, then replaces or extends the cached list, writes it
 * to Paper under the "activities" key and recomputes the counts. It then posts the outcome to the
 * main thread: an error message, or null on success. Paging state lives in the shared fields
 * pageNumber and resultMetadata, so loadPagedActivities must succeed before
 * loadMorePagedActivities can fetch anything.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.paperdb.Paper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.ActivityApi
import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.ActivityResultViewModel
import io.swagger.client.model.ResultMetadata

class ActivitiesManager private constructor(context: Context) {

    /**
     * Callers get instances through this companion, which builds them from the private constructor
     * with a Context.
     */
    companion object : SingletonHolder<ActivitiesManager, Context>(::ActivitiesManager)

    /**
     * Paging info from the last successful search response. It stays null until a paged load
     * succeeds, and loadActivities never changes it.
     */
    var resultMetadata: ResultMetadata? = null

    /**
     * Per-type counters, zeroed and rebuilt by calculateUnseenActivities from the cached list.
     * They count every cached item of that type, so they mean "unseen" only while unseenOnly was
     * true for the searches.
     */
    var unseenBroadcastMessages: Int = 0
    var unseenPrivateMessages: Int = 0
    var unseenExcuseRequests: Int = 0
    var unseenExcuseReplies: Int = 0
    var unseenWarningMessages: Int = 0
    var unseenCommentsOnBroadcastMessages: Int = 0
    var unseenMentionOnBroadcastMessages: Int = 0
    var unseenChatMessages: Int = 0
    var unseenScreenCaptureByStudent: Int = 0
    var unseenAdminNotifications: Int = 0
    var unseenBooksPrivateMessages: Int = 0
    var unseenEventsPrivateMessages: Int = 0
    var unseenImportantNotices: Int = 0
    /**
     * Set from the server's totalItemCount, not from the counters above, so it can exceed their
     * sum. For example, with a total of 250 and only the first page of 100 loaded, the counters
     * add up to at most 100 while this reads 250.
     */
    var allUnseenActivities: Int = 0

    /**
     * API callbacks run off the main thread, so results are posted through this main-looper
     * handler before reaching UI callers.
     */
    var mainHandler: Handler
    var activityApi: ActivityApi = ActivityApi()

    var pageSize = 100
    var pageNumber = 1
    /**
     * Sent with every search request, and also decides whether calculateUnseenActivities sends its
     * broadcast.
     */
    var unseenOnly = true //count unseen items only or all items

    /**
     * calculateUnseenActivities needs this for LocalBroadcastManager, and its !! throws if it is
     * null.
     */
    var mContext: Context? = null

    var activities: ArrayList<ActivityOutputModel>? = null


    init {
        mainHandler = Handler(Looper.getMainLooper())

        mContext = context

        // Restores the last saved list, or an empty list, so counts can be computed before any
        // network call finishes.
        activities = Paper.book().read("activities", ArrayList())
    }

    fun runOnMain(handler: () -> Unit) {
        mainHandler.post(handler)
    }

    /**
     * Fetches the whole unpaged list and replaces the cache. resultMetadata is left alone, so the
     * totals keep whatever value the last paged search gave them.
     */
    fun loadActivities(handler: (String?) -> Unit) {

        try {

            activityApi.activityGetActivitiesAsync(object : ApiCallback<List<ActivityOutputModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: List<ActivityOutputModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    activities = ArrayList<ActivityOutputModel>(result)

                    Paper.book().write("activities", activities)
                    calculateUnseenActivities()
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {}
                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {}

            })

        } catch (e: Exception) {
            // Exceptions thrown while starting the call reach the handler on the calling thread,
            // not through runOnMain.
            handler(e.message)
        }
    }

    /**
     * Starts over from the first page and replaces the whole cache, dropping any pages loaded
     * before.
     */
    fun loadPagedActivities(handler: (String?) -> Unit) {

        pageNumber = 1

        try {

            activityApi.activitySearchActivitiesAsync(pageSize, pageNumber, unseenOnly, object : ApiCallback<ActivityResultViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: ActivityResultViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    activities = ArrayList<ActivityOutputModel>(result?.activities)
                    resultMetadata = result?.metadata

                    Paper.book().write("activities", activities)
                    calculateUnseenActivities()
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {}
                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {}
            })

        } catch (e: Exception) {
            handler(e.message)
        }


    }

    /**
     * Appends the next page to the cache. If there is no metadata, or it does not report a next
     * page, the handler gets null right away on the calling thread, just as if the load had
     * worked.
     */
    fun loadMorePagedActivities(handler: (String?) -> Unit) {

        if (resultMetadata == null || resultMetadata?.hasNextPage != true) {
            handler(null)
            return
        }

        // The next page comes from the page number the server reported, not from the local field.
        // For example, metadata pageNumber 2 requests page 3, and a null page number requests page
        // 1.
        pageNumber = (resultMetadata?.pageNumber ?: 0) + 1

        try {

            activityApi.activitySearchActivitiesAsync(pageSize, pageNumber, unseenOnly, object : ApiCallback<ActivityResultViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: ActivityResultViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // The cache grows with each page, so counts and the saved list cover every
                    // page loaded so far.
                    activities?.addAll(result?.activities!!)
                    resultMetadata = result?.metadata

                    Paper.book().write("activities", activities)
                    calculateUnseenActivities()
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {}
                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {}
            })

        } catch (e: Exception) {
            handler(e.message)
        }


    }


    /**
     * Zeroes the counters, then adds one per cached item by type. A null type makes !! throw.
     * Types with no branch here, such as POLL, are counted nowhere. If the list is null the
     * counters are not reset, but the total below is still updated.
     */
    fun calculateUnseenActivities() {
        if (activities != null) {

            resetCount()

            activities?.forEach {
                when (it.type!!) {
                    TypeEnum.BROADCASTMESSAGE -> {
                        unseenBroadcastMessages++
                    }
                    TypeEnum.PRIVATEMESSAGE -> {
                        unseenPrivateMessages++
                    }
                    TypeEnum.EXCUSEREQUEST -> {
                        unseenExcuseRequests++
                    }
                    TypeEnum.EXCUSEREPLY -> {
                        unseenExcuseReplies++
                    }
                    TypeEnum.WARNINGMESSAGE -> {
                        unseenWarningMessages++
                    }
                    TypeEnum.CHATMESSAGE -> {
                        unseenChatMessages++
                    }
                    TypeEnum.COMMENTONBROADCASTMESSAGE -> {
                        unseenCommentsOnBroadcastMessages++
                    }
                    TypeEnum.MENTIONONBROADCASTMESSAGE -> {
                        unseenMentionOnBroadcastMessages++
                    }
                    TypeEnum.SCREENCAPTUREBYSTUDENT -> {
                        unseenScreenCaptureByStudent++
                    }
                    TypeEnum.ADMINNOTIFICATION -> {
                        unseenAdminNotifications++
                    }
                    TypeEnum.IMPORTANTNOTICE -> {
                        unseenImportantNotices++
                    }
                    TypeEnum.BOOKSPRIVATEMESSAGE -> {
                        unseenBooksPrivateMessages++
                    }
                    TypeEnum.EVENTSPRIVATEMESSAGE -> {
                        unseenEventsPrivateMessages++
                    }
                    else -> {

                    }
                }
            }

        }

        // The total always comes from the server metadata; it is 0 when there is none.
        allUnseenActivities = resultMetadata?.totalItemCount ?: 0

        // This runs inside API callbacks, so the broadcast is sent from that thread and not from
        // the main thread.
        if (unseenOnly) {
            // notify in-app listeners
            val intent = Intent("activities-updated")
            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
        }

    }

    /**
     * Returns the same server total that calculateUnseenActivities stores, read directly from the
     * current metadata.
     */
    fun allActivities(): Int {
        return resultMetadata?.totalItemCount ?: 0
    }

    /**
     * This also zeroes allUnseenActivities. calculateUnseenActivities sets that field again after
     * counting.
     */
    fun resetCount() {
        unseenBroadcastMessages = 0
        unseenPrivateMessages = 0
        unseenExcuseRequests = 0
        unseenExcuseReplies = 0
        unseenWarningMessages = 0
        unseenChatMessages = 0
        unseenCommentsOnBroadcastMessages = 0
        unseenMentionOnBroadcastMessages = 0
        unseenScreenCaptureByStudent = 0
        unseenAdminNotifications = 0
        unseenBooksPrivateMessages = 0
        unseenEventsPrivateMessages = 0
        unseenImportantNotices = 0
        allUnseenActivities = 0
    }

    /**
     * Marks one activity as seen on the server. On success it reloads only the first page, so any
     * extra pages loaded earlier are dropped. The handler gets the reload's result on the main
     * thread.
     */
    fun updateSeenActivity(activityId: Long, handler: (String?) -> Unit) {
        try {
            activityApi.activityUpdateSeenActivityAsync(activityId, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    loadPagedActivities {
                        runOnMain {
                            handler(it)
                        }
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {}
                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {}

            })

        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Searches the cached list for the first item whose id field matches for the given type. For
     * WARNINGMESSAGE the id is ignored, and the first warning is returned. POLL needs both the
     * broadcast id and the type to match. Other types return null. For example,
     * COMMENTONBROADCASTMESSAGE with id 7 returns the first cached item whose broadcastMessageId
     * is 7, whatever that item's own type is.
     */
    fun getActivity(id: Long, activityType: TypeEnum): ActivityOutputModel? {
        return activities?.firstOrNull {
            when (activityType) {
                TypeEnum.BROADCASTMESSAGE -> it.broadcastMessageId == id
                TypeEnum.PRIVATEMESSAGE -> it.conversationId == id
                TypeEnum.EXCUSEREQUEST -> it.excuseRequestId == id
                TypeEnum.EXCUSEREPLY -> it.excuseReplyId == id
                TypeEnum.WARNINGMESSAGE -> it.type == activityType
                TypeEnum.COMMENTONBROADCASTMESSAGE -> it.broadcastMessageId == id
                TypeEnum.MENTIONONBROADCASTMESSAGE -> it.broadcastMessageId == id
                TypeEnum.BOOKSPRIVATEMESSAGE -> it.postPrivateThreadId == id
                TypeEnum.EVENTSPRIVATEMESSAGE -> it.postPrivateThreadId == id
                TypeEnum.POLL -> it.broadcastMessageId == id && it.type == activityType
                else -> false
            }
        }
    }

}
