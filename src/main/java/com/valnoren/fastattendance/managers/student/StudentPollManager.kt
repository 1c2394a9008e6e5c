/*
 * Wraps the generated PollApi client for the student side of polls: listing a course's polls,
 * fetching one poll and casting a vote. Each method starts an asynchronous request whose callback
 * posts the caller's handler onto the main thread through runOnMain, so handlers may update the
 * UI. loadPolls also stores the fetched list in polls, which this shared instance keeps between
 * calls. Success is signalled by passing null as the error, and the upload and download progress
 * callbacks do nothing.
 */
package com.valnoren.fastattendance.managers.student

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.managers.SingletonHolder
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.PollApi
import io.swagger.client.model.PollOutputModel
import io.swagger.client.model.VoteInputModel

class StudentPollManager private constructor(context: Context) {

    /**
     * The constructor is private, so instances are obtained only through this companion, which is
     * given the constructor reference and takes a Context as its argument.
     */
    companion object : SingletonHolder<StudentPollManager, Context>(::StudentPollManager)

    var mContext: Context? = context

    var api: PollApi = PollApi()
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Filled only by loadPolls, which swaps in a new list rather than changing this one in place.
     */
    var polls = ArrayList<PollOutputModel>()

    /**
     * Posting, rather than calling directly, means the block runs later even when the caller is
     * already on the main thread, after the current message finishes.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post {
            handler()
        }
    }

    /**
     * The handler receives null when the list was stored in polls, or an error message otherwise;
     * read polls only after a null result.
     */
    fun loadPolls(courseId: Long, handler: (error: String?) -> Unit) {
        try {
            api.pollGetStudentPollsByCourseAsync(
                courseId,
                object : ApiCallback<List<PollOutputModel>> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // Failures leave polls holding whatever the previous successful load
                        // stored.
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: List<PollOutputModel>?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // The list is replaced as a whole before the handler is posted, so the
                        // handler always sees the new polls. This assignment runs on the
                        // callback's thread, not the main thread. An empty body gives no polls.
                        this@StudentPollManager.polls = ArrayList(result.orEmpty())
                        runOnMain {
                            handler(null)
                        }
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }
                })
        } catch (e: Exception) {
            // This path covers exceptions thrown while starting the request, and here the handler
            // is called directly on the caller's thread instead of being posted.
            handler(e.message)
        }
    }

    /**
     * Unlike loadPolls, the fetched poll is only handed to the handler and is not kept in this
     * manager.
     */
    fun getPollDetail(pollId: Long, handler: (result: PollOutputModel?, error: String?) -> Unit) {
        try {
            api.pollGetStudentPollDetailAsync(
                pollId,
                object : ApiCallback<PollOutputModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(null, e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: PollOutputModel?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            // A successful response with no body arrives here as result null with
                            // error null.
                            handler(result, null)
                        }
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {
                    }
                })
        } catch (e: java.lang.Exception) {
            handler(null, e.message)
        }
    }

    /**
     * The server's reply carries no data, so the handler only learns whether the vote succeeded;
     * polls is not refreshed by voting.
     */
    fun vote(model: VoteInputModel, handler: (error: String?) -> Unit) {
        try {
            api.pollVoteAsync(model, object : ApiCallback<Void> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {
                }

            })
        } catch (e: java.lang.Exception) {
            // As in the other methods, a failure to start the request reaches the handler
            // synchronously on the calling thread.
            handler(e.message)
        }
    }
}
