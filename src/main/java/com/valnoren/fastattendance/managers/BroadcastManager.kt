/*
 * Wraps the generated broadcast message client so screens can load, create, resend and delete
 * broadcasts and their comments, keeping the latest lists in one shared instance. Each public
 * method starts an asynchronous request and reports through a callback that takes an error
 * message, where null means success. Results are either handed to that callback or stored in
 * cached fields that the caller reads afterwards. Responses reach the caller on the main thread
 * through runOnMain, while an exception thrown while starting a request is reported synchronously
 * on the calling thread. Sending and resending chain requests: the messages are created first,
 * then the returned message ids are used for image uploads or reused image URLs, with countdown
 * counters deciding when the whole chain has finished.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.BroadcastMessageApi
import io.swagger.client.model.BroadcastMessageCommentViewModel
import io.swagger.client.model.BroadcastMessageResultViewModel
import io.swagger.client.model.BroadcastMessageViewModel
import io.swagger.client.model.BulkBroadcastMessageViewModel
import io.swagger.client.model.ReuseMeidaImage
import io.swagger.client.model.SendBroadcastCommentModel
import io.swagger.client.model.SendBulkBroadcastMessageModel

import java.io.File

/**
 * Built only through the companion, which passes the private constructor reference to
 * SingletonHolder, so callers share one instance and its cached lists.
 */
class BroadcastManager private constructor(context: Context) {
    var mContext: Context = context

    companion object: SingletonHolder<BroadcastManager, Context>(::BroadcastManager)

    /**
     * One client instance serves every request made by this manager.
     */
    val broadcastMessageApi = BroadcastMessageApi()

    /**
     * Filled by loadFacultyMemberBroadcasts and trimmed in place by deleteBroadcast; stays null
     * until the first successful load.
     */
    var facultyMemberBroadcasts: BroadcastMessageResultViewModel? = null
    /**
     * Filled only by loadStudentBroadcasts; no other method here changes it.
     */
    var studentBroadcasts: BroadcastMessageResultViewModel? = null

    /**
     * Holds the comments of the broadcast last passed to loadComments; addComment and
     * deleteComment edit this list in place, so it must be loaded before those edits show up in
     * it.
     */
    var comments: ArrayList<BroadcastMessageCommentViewModel>? = null
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread the response
     * arrives on.
     */
    var mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posting always queues the block, even from the main thread, so the handler never runs inside
     * the caller's own stack frame.
     */
    fun runOnMain(handler: (() -> Unit)) {
        mainHandler.post { handler() }
    }
    /**
     * Stores the response in facultyMemberBroadcasts and then signals null; the caller reads the
     * field after the handler fires rather than receiving the list as an argument.
     */
    fun loadFacultyMemberBroadcasts(handler: ((String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageGetFacultyMemberBroadcastMessagesAsync(400, 1, object: ApiCallback<BroadcastMessageResultViewModel> {
                override fun onSuccess(result: BroadcastMessageResultViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A successful response with no body stores null, replacing any earlier list.
                    facultyMemberBroadcasts = result
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                // The exception's message, if any, becomes the error string delivered on the main
                // thread.
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{handler(e?.message)}
                }
            })
        }
        catch (e: Exception) {
            // Reached when starting the request throws; unlike the callbacks, this handler call
            // runs directly on the caller's thread.
            handler(e.message)
        }
    }

    /**
     * Same flow as the faculty list, but the result lands in studentBroadcasts.
     */
    fun loadStudentBroadcasts(handler: ((String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageGetStudentBroadcastMessagesAsync(400, 1, object: ApiCallback<BroadcastMessageResultViewModel> {
                override fun onSuccess(result: BroadcastMessageResultViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    studentBroadcasts = result
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{handler(e?.message)}
                }
            })
        }
        catch (e: Exception) {
            handler(e.message)
        }
    }

    fun loadComments(broadcastId: Long, handler: ((String?) -> Unit)) {
        // Clearing first keeps comments from a previously viewed broadcast from being read while
        // this request is in flight, and makes addComment skip the local append until the new list
        // arrives.
        this.comments = null
        try {
            broadcastMessageApi.broadcastMessageGetBroadcastCommentsAsync(broadcastId, object: ApiCallback<List<BroadcastMessageCommentViewModel>> {
                override fun onSuccess(result: List<BroadcastMessageCommentViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A null body caches an empty list.
                    this@BroadcastManager.comments = ArrayList(result.orEmpty())
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }


                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{handler(e?.message)}
                }
            })
        }
        catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Nothing is cached here; the detail goes straight to the handler as its first argument, which
     * is null whenever the second argument carries an error.
     */
    fun loadFacultyMemberBroadcastDetail(broadcastId: Long, handler: ((BroadcastMessageViewModel?, String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageGetFacultyMemberBroadcastMessageDetailAsync(broadcastId, object: ApiCallback<BroadcastMessageViewModel> {
                override fun onSuccess(result: BroadcastMessageViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A successful call with an empty body yields (null, null): no error, but also
                    // no detail.
                    runOnMain { handler(result, null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }


                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{handler(null, e?.message)}
                }
            })
        }
        catch (e: Exception) {
            handler(null, e.message)
        }
    }

    /**
     * On success the server's copy of the new comment is appended to the cached list, so the
     * screen can refresh without reloading comments.
     */
    fun addComment(model: SendBroadcastCommentModel, handler: ((String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageAddCommentAsync(model, object: ApiCallback<BroadcastMessageCommentViewModel> {
                override fun onSuccess(result: BroadcastMessageCommentViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // When comments is null, because it was never loaded or a loadComments is
                    // pending, the new comment is not cached and only the handler is told.
                    if (this@BroadcastManager.comments != null)
                        this@BroadcastManager.comments!!.add(result!!)
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }


                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{handler(e?.message)}
                }
            })
        }
        catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Creates the messages first and only then uploads the images, because each upload needs the
     * message ids the first response returns.
     */
    fun sendBulkBroadcast(imageFiles: List<File>?, model: SendBulkBroadcastMessageModel, handler: ((String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageSendBulkBroadcastMessageAsync(model, object: ApiCallback<BulkBroadcastMessageViewModel>{
                override fun onSuccess(result: BulkBroadcastMessageViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // With no body or no ids the uploads still run, against an empty id list.
                    val ids = result?.broadcastMessagesIds ?: ArrayList()
                    // uploadBulkImages calls its handler straight from response callbacks or
                    // synchronously, so the final result is posted to the main thread here.
                    this@BroadcastManager.uploadBulkImages(ids, imageFiles, { error: String? ->
                        this@BroadcastManager.runOnMain { handler(error) }
                    })
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{ handler(e?.message) }
                }
            })
        }
        catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Starts one upload per file, each against all given message ids, and calls the handler once
     * after the last file has succeeded or failed, passing the first recorded error or null.
     * Unlike the other methods it does not post to the main thread itself.
     */
    fun uploadBulkImages(messageIds: List<Long>, imageFiles: List<File>?, handler: ((String?) -> Unit)) {
        // A null or empty file list completes immediately and synchronously with null, which lets
        // callers chain it without special cases.
        if (imageFiles != null && imageFiles.size > 0) {
            // Counts outstanding uploads; each success, failure or start-up exception decrements
            // it once. Example: with three files where the second fails, count goes 3, 2, 1, 0 and
            // the handler receives that failure's message.
            var count = imageFiles!!.size
            val errors = ArrayList<String>()
            // Uploads are started back to back without waiting, so completion order rather than
            // list order decides which error comes first.
            for (img in imageFiles!!) {
                try {
                    broadcastMessageApi.broadcastMessageBulkUploadBroadcastImageAsync(img, messageIds, object: ApiCallback<Void> {
                        override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                            count--
                            if (count == 0) {
                                handler(errors.firstOrNull())
                            }
                        }

                        override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                        }

                        override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                        }

                        // A failure without an exception still counts down but adds no error, so
                        // if it is the only failure the handler receives null.
                        override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                            if (e != null)
                                errors.add(e.message ?: "Error")
                            count--
                            if (count == 0) {
                                handler(errors.firstOrNull())
                            }
                        }
                    })
                }
                catch (e: Exception) {
                    // Counting down here as well keeps the total consistent when a request cannot
                    // even be started, so the handler still fires once the other files finish.
                    errors.add(e.message ?: "Error")
                    count--
                    if (count == 0) {
                        handler(errors.firstOrNull())
                    }
                }
            }
        }
        else
            handler(null)
    }

    /**
     * After the server confirms, removes the matching comment from the cached list; if the list is
     * null or holds no such id, nothing local changes.
     */
    fun deleteComment(commentId: Long, handler: ((String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageDeleteBroadcastCommentAsync(commentId, object: ApiCallback<Void>{
                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Only the first comment with this id is found and removed.
                    val cmt = this@BroadcastManager.comments?.firstOrNull {
                        c -> c.id == commentId
                    }
                    this@BroadcastManager.comments?.remove(cmt)
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }


                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{handler(e?.message)}
                }
            })
        }
        catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Removes the deleted broadcast from the cached faculty list only; studentBroadcasts is left
     * as it was.
     */
    fun deleteBroadcast(broadcastId: Long, handler: ((String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageDeleteBroadcastAsync(broadcastId, object: ApiCallback<Void>{
                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    val msg = this@BroadcastManager.facultyMemberBroadcasts?.broadcasts?.firstOrNull {
                        c -> c.id == broadcastId
                    }
                    this@BroadcastManager.facultyMemberBroadcasts?.broadcasts?.remove(msg)
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }


                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{handler(e?.message)}
                }
            })
        }
        catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Creates the new messages, then uploads any new files and re-links the old image URLs to the
     * returned ids, reporting once after both parts finish.
     */
    fun resendBroadcast(oldImagesUrl: List<String>?, moreImageFiles: List<File>?, model: SendBulkBroadcastMessageModel, handler: ((String?) -> Unit)) {
        try {
            broadcastMessageApi.broadcastMessageSendBulkBroadcastMessageAsync(model, object: ApiCallback<BulkBroadcastMessageViewModel>{
                override fun onSuccess(result: BulkBroadcastMessageViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Both the new file uploads and the reused image URLs must finish before reporting.
                    var count = 2
                    // Each part passes only its own first error, so this holds at most two, and
                    // the handler gets whichever part reported an error first.
                    val errors = ArrayList<String>()
                    val ids = result?.broadcastMessagesIds ?: ArrayList()
                    // With no new files this completes synchronously and takes count from 2 to 1
                    // before resendImageUrls is even called. Example: if only the URL step then
                    // fails, count reaches 0 in its callback and the handler receives that
                    // message.
                    this@BroadcastManager.uploadBulkImages(ids, moreImageFiles, { error: String? ->
                        if (error != null) {
                            errors.add(error)
                        }
                        count--
                        if (count == 0) {
                            this@BroadcastManager.runOnMain { handler(errors.firstOrNull()) }
                        }
                    })
                    // Uses the same ids from result with the same empty-list fallback, so both
                    // steps target the same messages.
                    this@BroadcastManager.resendImageUrls(oldImagesUrl, result?.broadcastMessagesIds ?: ArrayList(), { error: String? ->
                        if (error != null) {
                            errors.add(error)
                        }
                        count--
                        if (count == 0) {
                            this@BroadcastManager.runOnMain { handler(errors.firstOrNull()) }
                        }
                    })
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{ handler(e?.message) }
                }
            })
        }
        catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Asks the server to attach each existing media URL to all given broadcast ids, one request
     * per URL, and calls the handler once every request has finished, with the first error or
     * null.
     */
    fun resendImageUrls(imageUrls: List<String>?, broadcastIds: List<Long>, handler: ((String?) -> Unit)) {
        // A null or empty URL list finishes synchronously with null.
        if (imageUrls != null && imageUrls.size > 0) {
            var count = imageUrls!!.size
            val errors = ArrayList<String>()
            for (image in imageUrls) {
                // Each request gets its own ReuseMeidaImage, sharing the same id list but carrying
                // one URL.
                val model = ReuseMeidaImage()
                model.broadcastIds = broadcastIds
                model.mediaUrl = image
                broadcastMessageApi.broadcastMessageReuseBroadcastImageUrlAsync(model, object: ApiCallback<Void> {
                    override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                        count--
                        if (count == 0) {
                            handler(errors.firstOrNull())
                        }
                    }

                    override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                    }

                    override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                    }

                    // As in uploadBulkImages, a failure with no exception counts down without
                    // recording an error.
                    override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                        if (e != null)
                            errors.add(e.message ?: "Error")
                        count--
                        if (count == 0) {
                            handler(errors.firstOrNull())
                        }
                    }
                })
            }
        }
        else
            handler(null)
    }
}
