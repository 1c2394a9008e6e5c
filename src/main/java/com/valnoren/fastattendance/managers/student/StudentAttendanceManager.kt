/*
 * Wraps the generated StudentApi client for a student's attendance: signing it with a code,
 * fetching one course's record, and filtering that record's lines by state. Each request reports
 * through a handler that gets null on success or an error string, posted to the main looper.
 * filteredAttendanceLines reads what loadAttendance stored, so it returns null until a load has
 * succeeded.
 */
package com.valnoren.fastattendance.managers.student

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.valnoren.fastattendance.managers.SingletonHolder

import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.StudentApi
import io.swagger.client.model.StudentAttendanceLine
import io.swagger.client.model.StudentAttendanceViewModel

class StudentAttendanceManager private constructor(context: Context) {
    /**
     * The constructor is private, so instances come only through this companion, which is given
     * the constructor reference.
     */
    companion object : SingletonHolder<StudentAttendanceManager, Context>(::StudentAttendanceManager)

    var mContext: Context? = context

    val studentApi = StudentApi()
    /**
     * Result of the latest successful loadAttendance, replaced whole each time.
     */
    var courseAttendance: StudentAttendanceViewModel? = null

    var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Posts the block to the main looper, so results reach callers there after the current
     * main-thread work.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post {
            handler()
        }
    }

    fun signAttendance(code: String, handler: (error: String?) -> Unit) {
        try {
            studentApi.studentSignAttendanceWithCodeAsyncAsync(code, object : ApiCallback<Void> {
                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        // Failures pass on the server's response body, or the fixed text Error
                        // when there is no exception or body.
                        handler(e?.responseBody?:"Error")
                    }
                }
            })
        } catch (e: Exception) {
            // An error thrown while starting the request reaches the handler at once on the
            // calling thread, not posted.
            handler(e.message)
        }

    }

    fun loadAttendance(courseId:Long, handler: (error: String?) -> Unit) {
        try {
            studentApi.studentGetCourseAttendanceAsyncAsync(courseId, object : ApiCallback<StudentAttendanceViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: StudentAttendanceViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Stored before the post, so the handler already sees the new record when it
                    // runs.
                    courseAttendance = result
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    fun filteredAttendanceLines(state:String?): List<StudentAttendanceLine>? {
        // A null state returns every line; otherwise the name is upper-cased and looked up as an
        // enum constant, so a lowercase name matches the constant spelled in capitals, and a name
        // with no constant makes valueOf throw.
        return this.courseAttendance?.attendanceLines?.filter { state == null || it.state == StudentAttendanceLine.StateEnum.valueOf(state.toUpperCase()) }
    }
}
