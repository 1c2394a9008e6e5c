/*
 * Runs the student-side excuse requests on generated Swagger API clients: listing the student's
 * excuses, listing excuses for one course, fetching a single excuse, and submitting an excuse with
 * or without an image. Each method starts an asynchronous call. Its callback either stores the
 * result in a shared field or passes it to the caller's handler, then posts the handler to the
 * main thread through runOnMain. Because the fields are written before that post, callers should
 * read excuses or courseExcuses inside their handler. The handler's String argument is null on
 * success and an error text otherwise.
 */
package com.valnoren.fastattendance.managers.student

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.managers.SingletonHolder
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.ExecuseApi
import io.swagger.client.api.StudentApi
import io.swagger.client.model.ExecuseResult
import io.swagger.client.model.ExecuseSearchCrieteria
import io.swagger.client.model.SendExcuseInputModel
import io.swagger.client.model.StudentExecuseViewModel
import java.io.File

class StudentExcuseManager private constructor(context: Context) {
    /**
     * The constructor is private, so instances come only from the companion, which hands the
     * constructor reference to SingletonHolder together with a Context.
     */
    companion object : SingletonHolder<StudentExcuseManager, Context>(::StudentExcuseManager)

    val studentApi = StudentApi()
    val execuseApi = ExecuseApi()
    var mContext: Context? = context
    /**
     * Set by every successful loadExcuses, even to a null result. A failed load leaves the
     * previous value in place.
     */
    var excuses: ExecuseResult? = null
    /**
     * Every successful loadExcuseByCourse overwrites this, whatever the courseId, so it only
     * reflects the most recent course requested.
     */
    var courseExcuses: List<StudentExecuseViewModel>? = null
    /**
     * Bound to the main looper, so anything posted here runs on the main thread, whichever thread
     * the API callback uses.
     */
    var mainHandler = Handler(Looper.getMainLooper())

    /**
     * This posts rather than calls, so the handler runs later even when the caller is already on
     * the main thread.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post(handler)
    }

    fun loadExcuses(
        handler: (String?) -> Unit,
    ) {
        // Only the first page of 100 is requested. With 150 excuses on the server, excuses holds
        // just the first 100.
        val crieteria = ExecuseSearchCrieteria().apply {
            pageNumber = 1
            pageSize = 100
        }
        try {
            // The call returns at once. The handler only runs later, from one of the callback
            // methods below.
            studentApi.studentGetAllExecusesAsync(crieteria, object : ApiCallback<ExecuseResult> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?,
                ) {
                    // If e or its message is null, the handler gets null, which is the same value
                    // the success path passes.
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(
                    result: ExecuseResult?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?,
                ) {
                    // Stored before the post, so the handler already sees the new value when it
                    // runs.
                    this@StudentExcuseManager.excuses = result
                    runOnMain { handler(null) }
                }

                // Both progress methods are empty bodies that only satisfy the ApiCallback
                // interface. No progress is reported.
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean,
                ) {
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean,
                ) {

                }

            })
        } catch (e: Exception) {
            // Reached when starting the request throws. The handler is then called directly on the
            // caller's thread, not posted to the main thread.
            handler(e.message)
        }
    }


    /**
     * Works like loadExcuses, but it keys the request by course and keeps the list in
     * courseExcuses instead.
     */
    fun loadExcuseByCourse(
        courseId: Long,
        handler: (String?) -> Unit,
    ) {
        try {
            studentApi.studentGetExecuseByCourseAsync(
                courseId,
                object : ApiCallback<List<StudentExecuseViewModel>> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?,
                    ) {
                        runOnMain { handler(e?.message) }
                    }

                    override fun onSuccess(
                        result: List<StudentExecuseViewModel>?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?,
                    ) {
                        // No check ties this result to courseId. When two calls overlap, the
                        // response that arrives last wins.
                        courseExcuses = result
                        runOnMain { handler(null) }
                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean,
                    ) {
                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean,
                    ) {

                    }

                })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Caches nothing. The excuse goes straight to the handler, so the handler gets either a value
     * or an error message, and each call makes a fresh request.
     */
    fun getExcuse(
        excuseId: Long,
        handler: (StudentExecuseViewModel?, String?) -> Unit,
    ) {
        try {
            studentApi.studentGetExecuseAsync(excuseId, object : ApiCallback<StudentExecuseViewModel> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?,
                ) {
                    runOnMain { handler(null, e?.message) }
                }

                override fun onSuccess(
                    result: StudentExecuseViewModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?,
                ) {
                    // A successful call can still hand over a null result, with a null error
                    // alongside it.
                    runOnMain { handler(result, null) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean,
                ) {
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean,
                ) {

                }

            })
        } catch (e: Exception) {
            // Called on the caller's thread, as in the other catch blocks.
            handler(null, e.message)
        }
    }


    /**
     * Picks the endpoint from imageFile. A file is sent through studentApi together with the
     * message and line id, while null sends a JSON model through execuseApi.
     */
    fun sendExcuse(
        imageFile: File?,
        message: String,
        attendanceLineId: Long,
        handler: (String?) -> Unit,
    ) {
        if (imageFile != null) {
            try {
                studentApi.studentSendExecuseWithImageAsync(imageFile, message,
                    attendanceLineId, object : ApiCallback<StudentExecuseViewModel> {
                        override fun onFailure(
                            e: ApiException?,
                            statusCode: Int,
                            responseHeaders: MutableMap<String, MutableList<String>>?,
                        ) {
                            // Unlike the load methods, this reports the raw server response body
                            // rather than the exception message. It falls back to "Error" when e
                            // or its body is null.
                            val responseBody = e?.responseBody ?: "Error"
                            runOnMain { handler(responseBody) }
                        }

                        override fun onSuccess(
                            result: StudentExecuseViewModel?,
                            statusCode: Int,
                            responseHeaders: MutableMap<String, MutableList<String>>?,
                        ) {
                            // The returned excuse is dropped. Callers only learn that the send
                            // succeeded.
                            runOnMain { handler(null) }
                        }

                        override fun onUploadProgress(
                            bytesWritten: Long,
                            contentLength: Long,
                            done: Boolean,
                        ) {
                        }

                        override fun onDownloadProgress(
                            bytesRead: Long,
                            contentLength: Long,
                            done: Boolean,
                        ) {

                        }

                    })
            } catch (e: Exception) {
                handler(e.message)
            }
        } else {
            // Without an image, the message and attendance line id travel in one model object
            // instead of separate arguments.
            val model = SendExcuseInputModel().apply {
                this.attendanceLineId = attendanceLineId
                this.message = message
            }
            try {
                execuseApi.execuseSendExecuseNoImageAsync(model,
                    object : ApiCallback<StudentExecuseViewModel> {
                        override fun onFailure(
                            e: ApiException?,
                            statusCode: Int,
                            responseHeaders: MutableMap<String, MutableList<String>>?,
                        ) {
                            // Same fallback as the image branch, so both paths report failures in
                            // the same way.
                            val responseBody = e?.responseBody ?: "Error"
                            runOnMain { handler(responseBody) }
                        }

                        override fun onSuccess(
                            result: StudentExecuseViewModel?,
                            statusCode: Int,
                            responseHeaders: MutableMap<String, MutableList<String>>?,
                        ) {
                            runOnMain { handler(null) }
                        }

                        override fun onUploadProgress(
                            bytesWritten: Long,
                            contentLength: Long,
                            done: Boolean,
                        ) {
                        }

                        override fun onDownloadProgress(
                            bytesRead: Long,
                            contentLength: Long,
                            done: Boolean,
                        ) {

                        }

                    })
            } catch (e: Exception) {
                handler(e.message)
            }
        }
    }

}
