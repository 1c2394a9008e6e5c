/*
 * Wraps the generated student API behind one shared instance that keeps the last loaded student
 * profile and reports results through callbacks. loadProfile fetches the profile asynchronously,
 * stores it in profile on success, then passes the handler null or an error message. updateProfile
 * sends an update model and reports the same way without touching profile. Results from the
 * network callbacks are posted to the main thread through mainHandler, but an exception thrown
 * while starting a request reaches the handler directly on the caller's thread.
 */
package com.valnoren.fastattendance.managers.student

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.managers.SingletonHolder
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.StudentApi
import io.swagger.client.model.StudentViewModel
import io.swagger.client.model.UpdateStudentProfileModel

class StudentProfileManager private constructor(context: Context) {

    /**
     * Because the constructor is private, instances are only created through this companion
     * holder, which is given the constructor reference.
     */
    companion object : SingletonHolder<StudentProfileManager, Context>(::StudentProfileManager)

    var mContext: Context? = null

    init {
        this.mContext = context
    }

    /**
     * Stays null until a loadProfile call succeeds, and a success with a null result sets it back
     * to null.
     */
    var profile: StudentViewModel? = null
    val studentApi: StudentApi = StudentApi()

    var mainHandler: Handler = Handler(Looper.getMainLooper())

    // Always posts to the main looper, even when already on the main thread
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }

    fun loadProfile(handler: (error: String?) -> Unit) {

        try {
            studentApi.studentGetProfileAsyncAsync(object : ApiCallback<StudentViewModel> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(
                    result: StudentViewModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // Set before posting, so profile already holds the new value when the handler
                    // runs on the main thread.
                    profile = result
                    runOnMain { handler(null) }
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
        } catch (ex: Exception) {
            // Called directly, not posted, so this failure reaches the handler on the thread that
            // called loadProfile.
            handler(ex.message)
        }

    }

    fun updateProfile(model: UpdateStudentProfileModel, handler: (error: String?) -> Unit) {

        try {
            studentApi.studentUpdateProfileAsyncAsync(model, object : ApiCallback<Void> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // The error response body is reported, with "Error" used when it is absent, so
                    // the handler gets a non-null value on this path.
                    runOnMain { handler(e?.responseBody ?: "Error") }
                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // Success leaves profile unchanged, so loadProfile must run again for profile
                    // to show the update.
                    runOnMain { handler(null) }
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
        } catch (ex: Exception) {
            // Like loadProfile, a failure to start the request is reported on the calling thread.
            handler(ex.message)
        }


    }
}
