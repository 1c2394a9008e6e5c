/*
 * Holds the current user's drive as fetched from UserDriveApi, with one shared instance per
 * process through SingletonHolder. loadMyDrive starts an async request. On success the callback
 * stores the result in userDrive before posting the handler to the main looper, so the handler can
 * update views and read the new value. userDrive holds the last successful load, or null before
 * any.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.UserDriveApi
import io.swagger.client.model.UserDriveOutputModel

/**
 * The files the current user has uploaded, which can be added to a course's material again.
 */
class GoUniDriveManager private constructor(context: Context) {

    companion object : SingletonHolder<GoUniDriveManager, Context>(::GoUniDriveManager)

    /**
     * Comes from the first getInstance call; contexts passed to later calls are ignored.
     */
    var mContext: Context? = context
    /**
     * Bound to the main looper, so whatever thread the API callback runs on, handlers posted here
     * run on the UI thread.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())
    var driveApi: UserDriveApi = UserDriveApi()
    var userDrive: UserDriveOutputModel? = null

    fun runOnMain(handler: () -> Unit) {
        mainHandler.post(handler)
    }

    /**
     * Replaces userDrive with the server's. The handler gets null on success or an error message.
     */
    fun loadMyDrive(handler: (String?) -> Unit) {
        try {
            driveApi.userDriveGetMyDriveAsync(object : ApiCallback<UserDriveOutputModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A failed request leaves userDrive unchanged and passes the exception's
                    // message to the handler.
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: UserDriveOutputModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Assigned before posting, so the handler already sees the new drive.
                    userDrive = result
                    runOnMain { handler(null) }
                }

                // Progress is not reported to callers.
                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }
            })
        } catch (e: Exception) {
            // A failure to start the request reaches the handler directly on the calling thread,
            // not through mainHandler.
            handler(e.message)
        }
    }
}
