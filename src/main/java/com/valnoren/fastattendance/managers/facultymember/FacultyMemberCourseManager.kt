/*
 * Keeps the signed-in faculty member's course list and changes it through the generated
 * FacultyMemberApi client, reporting each outcome to a caller-supplied handler that gets null on
 * success or a message string. Every server call is asynchronous; its callbacks hop to the main
 * thread through runOnMain before handlers run. After a successful create, delete or update, the
 * manager reloads the list so that `courses` matches the server again. Create and update also send
 * a local "courses-updated" broadcast once that reload finishes, while delete reports only through
 * its handler.
 */
package com.valnoren.fastattendance.managers.facultymember

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valnoren.fastattendance.managers.SingletonHolder

import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.FacultyMemberApi
import io.swagger.client.model.CreateCourseModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.UpdateCourseModel

import java.util.ArrayList

/**
 * The constructor is private, so instances come from the companion's SingletonHolder, which is
 * given this constructor.
 */
class FacultyMemberCourseManager private constructor(context: Context) {

    /**
     * The broadcasts in createCourse and updateCourse need this, and they read it with `!!`.
     */
    var mContext: Context? = context
    /**
     * It is bound to the main looper, so work posted through runOnMain runs on the UI thread
     * whatever thread the API callback arrived on.
     */
    var mainHandler = Handler(Looper.getMainLooper())
    var facultyMemberApi = FacultyMemberApi()
    /**
     * This is the cached list. A successful load replaces it, and a failed load leaves the
     * previous contents in place.
     */
    var courses: ArrayList<FacultyMemberCourseViewModel>? = ArrayList()

    companion object : SingletonHolder<FacultyMemberCourseManager, Context>(::FacultyMemberCourseManager)

    fun loadCourses(handler: (String?) -> Unit) {
        // Inside the anonymous callback objects, `this` means the callback, so the manager is
        // captured as `that`.
        val that = this
        try {
            facultyMemberApi.facultyMemberGetMyCoursesAsync(object : ApiCallback<List<FacultyMemberCourseViewModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    // A load failure reports the server's response body rather than the exception
                    // message, and falls back to "Error" when no exception is given.
                    val errorMessage = e?.responseBody ?: "Error"
                    that.runOnMain {
                        handler(errorMessage)
                    }
                }

                override fun onSuccess(result: List<FacultyMemberCourseViewModel>, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    // It copies the result into a new ArrayList, so later edits to `courses` never
                    // touch the client's list.
                    that.courses = ArrayList(result.orEmpty())
                    that.runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (e: Exception) {
            // If the call throws before it is queued, the handler runs at once on the caller's
            // thread and is not posted.
            handler(e.message)
        }

    }

    fun createCourse(model: CreateCourseModel, handler: (String?) -> Unit) {
        val that = this
        try {
            facultyMemberApi.facultyMemberCreateCourseAsync(model, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    that.runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    // The reload is not awaited, so `courses` may still hold the old list when the
                    // handler runs; listeners hear "courses-updated" once it is in.
                    that.loadCourses { LocalBroadcastManager.getInstance(that.mContext!!).sendBroadcast(Intent("courses-updated")) }
                    that.runOnMain { handler(null) }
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

    fun deleteCourse(course: FacultyMemberCourseViewModel, handler: (String?) -> Unit) {
        val that = this
        try {
            facultyMemberApi.facultyMemberDeleteCourseAsync(course.id, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    that.runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    // The delete result waits for the reload, so the handler sees either the
                    // reload's error or null with `courses` already fresh.
                    that.loadCourses { error: String? ->
                        that.runOnMain { handler(error) }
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

    fun updateCourse(model: UpdateCourseModel, handler: (String?) -> Unit) {
        val that = this
        try {
            facultyMemberApi.facultyMemberUpdateCourseAsync(model, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    that.runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: Map<String, List<String>>?) {
                    // This reload callback already runs on the main thread. Posting the handler
                    // again puts it on a later loop turn, so the broadcast below goes out before
                    // the caller's handler runs.
                    that.loadCourses { error: String? ->
                        that.runOnMain { handler(error) }

                        // Let listeners know the course list has changed
                        val intent = Intent("courses-updated")
                        LocalBroadcastManager.getInstance(that.mContext!!).sendBroadcast(intent)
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

    /**
     * post always queues the block, even when the caller is already on the main thread, so the
     * handler never runs inline.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }
}
