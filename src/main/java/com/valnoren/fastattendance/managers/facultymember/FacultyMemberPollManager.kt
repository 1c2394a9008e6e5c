/*
 * Wraps the generated poll REST client for faculty screens, reporting each outcome through a
 * callback whose String is an error message, or null on success. Each method starts an async
 * request, and most callback paths repost the handler onto the main looper through runOnMain so
 * callers can touch views. loadPolls replaces the shared polls list, which deletePoll later
 * prunes, so callers load before reading polls. createPoll chains into uploadBulkImages, which
 * starts one upload per file and reports once after all have finished. If starting a request
 * throws, the handler runs at once on the caller's thread rather than being posted.
 */
package com.valnoren.fastattendance.managers.facultymember

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.valnoren.fastattendance.managers.SingletonHolder

import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.PollApi
import io.swagger.client.model.BulkPollViewModel
import io.swagger.client.model.CreateBulkPollInputModel
import io.swagger.client.model.PollOutputModel
import io.swagger.client.model.UpdatePollInputModel
import io.swagger.client.model.VoteOutputModel

import java.io.File

class FacultyMemberPollManager private constructor(context: Context) {
    /**
     * Instances come from the companion, which passes the Context-taking private constructor to
     * SingletonHolder.
     */
    companion object : SingletonHolder<FacultyMemberPollManager, Context>(::FacultyMemberPollManager)

    var mContext: Context? = context
    var api = PollApi()
    var mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last course loaded by loadPolls. That call swaps in a new list rather than editing
     * this one, so a reference kept by a caller goes stale after a reload.
     */
    var polls: ArrayList<PollOutputModel> = ArrayList()

    /**
     * The client's callbacks arrive off the main thread, so results are posted here before any UI
     * handler runs.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }

    fun loadPolls(courseId: Long, handler: (String?) -> Unit) {
        try {
            api.pollGetPollsByCourseAsync(courseId, object : ApiCallback<List<PollOutputModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: List<PollOutputModel>, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    // This assignment runs on the client's callback thread, before the post. Only
                    // the handler call is moved to the main thread.
                    polls = ArrayList(result.orEmpty())
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch (e: Exception) {
            // The request never started, so no callback follows and this is the only report.
            handler(e.message)
        }
    }

    /**
     * A poll can be created without images. With a null or empty imageFiles, uploadBulkImages
     * reports success straight away.
     */
    fun createPoll(imageFiles: List<File>?, model: CreateBulkPollInputModel, handler: (String?) -> Unit) {
        try {
            api.pollCreateBulkPollAsync(model, object : ApiCallback<BulkPollViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: BulkPollViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    // Logs under the tag "r". This uses the model's toString and may print null.
                    Log.i("r", result.toString())
                    // A response without pollIds still sends every file, with an empty id list.
                    // The upload result, not the create result, decides what the handler gets.
                    uploadBulkImages(result?.pollIds ?: ArrayList(), imageFiles) {
                        s ->
                        runOnMain { handler(s) }
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Every file goes in its own request, each tagged with all of pollIds, and the requests run at
     * the same time. The handler fires only once, when count reaches zero, and it is not posted to
     * the main thread here; createPoll wraps it. Example with three files where the second fails:
     * count goes 3, 2, 1, 0, and the handler gets that one failure's message. If two fail, only
     * the message recorded first is passed on.
     */
    fun uploadBulkImages(pollIds: List<Long>, imageFiles: List<File>?, handler: (String?) -> Unit) {
        if (imageFiles != null && imageFiles.count() > 0) {
            // Counts the requests still outstanding. It starts at the file count, and every path
            // that finishes a file decrements it exactly once.
            var count = imageFiles.count()
            var errors: ArrayList<String> = ArrayList()
            imageFiles.forEach { file ->
                try {
                    api.pollBulkUploadImageAsync(file, pollIds, object : ApiCallback<Void> {
                        override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                            // A failure with no exception still counts down but adds no message.
                            // Callbacks come on several threads, so the count and errors change
                            // under one lock.
                            synchronized(errors) {
                                if (e != null) {
                                    errors.add(e.message ?: "Error")
                                    // A network error has no response body.
                                    Log.i("er", e.responseBody ?: e.toString())
                                }
                                count--
                                if (count == 0) {
                                    handler(errors.firstOrNull())
                                }
                            }
                        }

                        // A success adds no message. The shared countdown decides whether this is
                        // the last file to finish.
                        override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                            synchronized(errors) {
                                count--
                                if (count == 0) {
                                    handler(errors.firstOrNull())
                                }
                            }
                        }

                        override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                        }

                        override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                        }

                    })
                } catch (e: Exception) {
                    // Starting this file's request threw, so it will get no callback. It is
                    // counted as finished here, and its message is recorded so the handler still
                    // fires once the other files complete.
                    errors.add(e.message ?: "Error")
                    count--
                    if (count == 0) {
                        handler(errors.firstOrNull())
                    }
                }
            }
        } else {
            // Nothing to upload, so success is reported at once on the caller's thread.
            handler(null)
        }
    }

    /**
     * Sends the changes and leaves the polls cache untouched. Callers reload to see the edited
     * poll.
     */
    fun updatePoll(model: UpdatePollInputModel, handler: (String?) -> Unit) {
        try {
            api.pollUpdateAsync(model, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    fun deletePoll(pollId: Long, handler: (String?) -> Unit) {
        try {
            // On success, the poll is removed from the cache as well as on the server. On failure,
            // the cache keeps the entry.
            api.pollDeleteAsync(pollId, object: ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    // The cache is pruned only after the server confirms the delete, on the main
                    // thread, as lists show it. An id not in polls leaves the cache unchanged.
                    runOnMain {
                        var model = polls.firstOrNull { it.id == pollId }
                        if (model != null) {
                            polls.remove(model)
                        }
                        handler(null)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * The detail is handed to the caller and not written back into polls. On failure the model is
     * null, and on success the message is null.
     */
    fun getPollDetail(pollId: Long, handler: (PollOutputModel?, String?) -> Unit) {
        try {
            api.pollGetPollDetailAsync(pollId, object: ApiCallback<PollOutputModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(null, e?.message) }
                }

                override fun onSuccess(result: PollOutputModel, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(result, null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch (e: Exception) {
            handler(null, e.message)
        }
    }


    /**
     * Fetches the votes for one option through the option-detail endpoint. The list is passed on
     * as received, and on failure the handler gets null with the message.
     */
    fun getVotes(pollOptionId: Long, handler: (List<VoteOutputModel>?, String?) -> Unit) {
        try {
            api.pollGetPollOptionDetailAsync(pollOptionId, object: ApiCallback<List<VoteOutputModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(null, e?.message) }
                }

                override fun onSuccess(result: List<VoteOutputModel>, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>) {
                    runOnMain { handler(result, null) }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

            })

        } catch (e: Exception) {
            handler(null, e.message)
        }
    }

}
