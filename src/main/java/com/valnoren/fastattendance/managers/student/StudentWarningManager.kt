/*
 * Wraps three student-warning requests of the StudentApi client in one shared instance: loading
 * all warnings into a cached field, fetching one course's warnings, and marking warnings seen.
 * Each method starts an asynchronous request and passes the outcome to the caller's lambda,
 * posting it to the main looper so it runs on the UI thread. A null message means success; on
 * failure the exception's message is passed, and that message can itself be null. loadWarnings is
 * the only method that keeps state, replacing warningResult after each successful load.
 */
package com.valnoren.fastattendance.managers.student

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.managers.SingletonHolder
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.StudentApi
import io.swagger.client.model.StudentWarningResult
import io.swagger.client.model.StudentWarningViewModel
import io.swagger.client.model.UpdateStudentUnseenWarningBindingModel
import io.swagger.client.model.WarningSearchCrieteria

class StudentWarningManager private constructor(context: Context) {

    companion object : SingletonHolder<StudentWarningManager, Context>(::StudentWarningManager)

    var mContext: Context? = context
    /**
     * Holds the last successful loadWarnings result. It is null until the first load succeeds, and
     * a successful response with no body sets it back to null.
     */
    var warningResult: StudentWarningResult? = null
    val studentApi: StudentApi = StudentApi()
    /**
     * Bound to the main looper, so every block posted through runOnMain runs on the UI thread,
     * whatever thread the client calls back on.
     */
    var mainHandler: Handler  = Handler(Looper.getMainLooper())

    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }

    fun loadWarnings(handler: (msg: String?) -> Unit) {

        val crieteria = WarningSearchCrieteria()
        // Only the first page, of at most 100 warnings, is requested; any warnings beyond that are
        // never fetched.
        crieteria.pageNumber = 1
        crieteria.pageSize = 100

        try {

            studentApi.studentGetAllWarningAsync(crieteria,object : ApiCallback<StudentWarningResult> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {

                    runOnMain{
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: StudentWarningResult?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Assigned before the post, so the field is already filled when the handler
                    // runs on the main thread.
                    warningResult = result
                    runOnMain{
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

            })
        } catch (e: Exception) {
            // Reached only if starting the request throws; the handler then runs at once on the
            // caller's thread rather than through mainHandler.
            handler(e.message)
        }
    }

    fun getWarningsByCourse(courseId: Long, handler: (model: List<StudentWarningViewModel>?, msg: String?) -> Unit){

        try {
            studentApi.studentGetWarningsByCourseAsync(courseId,object : ApiCallback<List<StudentWarningViewModel>?> {

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain{
                        handler(null, e?.message)
                    }
                }

                override fun onSuccess(
                    result: List<StudentWarningViewModel>?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain{
                        // The result list may be null here, so callers should treat a null msg,
                        // not a non-null list, as the sign of success.
                        handler(result, null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {}

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {}
            })
        }catch (e: Exception){
            // As in loadWarnings, this failure is reported on the calling thread, not posted to
            // the main looper.
            handler(null, e.message)
        }
    }

    fun updateSeenWarning(model: UpdateStudentUnseenWarningBindingModel, handler: (msg: String?) -> Unit) {

        try {
            studentApi.studentUpdateSeenWarningsAsync(model,object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{
                        handler(e?.message)
                    }
                }

                // The Void result carries no data, so a null message is the only success signal
                // the handler receives.
                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain{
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
}
