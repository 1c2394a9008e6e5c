/*
 * Holds the student's course list, loaded through the generated StudentApi client, and enrolls the
 * student in a course by code. loadCourses replaces courses on success; enrollInCourse chains into
 * loadCourses, so its caller hears the outcome only once the list is refreshed. Handlers get null
 * on success or an error string, posted to the main looper unless the request cannot be started.
 */
package com.valnoren.fastattendance.managers.student

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.valnoren.fastattendance.managers.SingletonHolder

import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.StudentApi
import io.swagger.client.model.StudentCourseViewModel

class StudentCourseManager private constructor(context: Context) {
    /**
     * Instances come only through this companion, since the constructor is private.
     */
    companion object : SingletonHolder<StudentCourseManager, Context>(::StudentCourseManager)

    var mContext: Context? = context

    val studentApi = StudentApi()

    var mainHandler: Handler = Handler(Looper.getMainLooper())
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post {
            handler()
        }
    }

    /**
     * Null until the first successful loadCourses, then replaced whole on each success.
     */
    var courses: List<StudentCourseViewModel>? = null

    fun loadCourses(handler: (error: String?) -> Unit) {
        try {
            studentApi.studentGetStudentCoursesAsyncAsync(object : ApiCallback<List<StudentCourseViewModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(result: List<StudentCourseViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Set before the post, so the handler sees the new list.
                    courses = result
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
            // A start-up failure reaches the handler directly on the caller's thread.
            handler(e.message)
        }
    }

    fun enrollInCourse(code: String, handler: (error: String?) -> Unit) {
        try {
            studentApi.studentEnrollInCourseCodeAsyncAsync(code, object : ApiCallback<StudentCourseViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        // Unlike loadCourses, failure reports the server's response body, falling
                        // back to the text Error.
                        handler(e?.responseBody?:"Error")
                    }
                }

                override fun onSuccess(result: StudentCourseViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Refresh the course list after enrolling, then report its outcome
                    loadCourses {
                        // The enrolled course in result is unused; the handler gets null only if
                        // the reload also succeeds, otherwise the reload's error.
                        handler(it)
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
}
