/*
 * Wraps the asynchronous CourseMaterialApi calls that list, add, update, delete and upload
 * material for a course, and keeps the last loaded list in memory. Each operation reports through
 * a String? handler, where null means success and otherwise the exception's message is passed.
 * Results from the API callbacks are re-posted to the main looper through runOnMain. An exception
 * thrown while starting a request instead reaches the handler directly on the calling thread. The
 * cached list is only created by loadCourseMaterial, so update and delete change nothing in it
 * until a load has succeeded.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.CourseMaterialApi
import io.swagger.client.model.CourseMaterialItemInputModel
import io.swagger.client.model.CourseMaterialItemOutputModel
import java.io.File

/**
 * The constructor is private, so instances are obtained through the companion, which hands the
 * constructor reference to SingletonHolder with a Context argument.
 */
class CourseMaterialManager private constructor(context: Context) {

    companion object : SingletonHolder<CourseMaterialManager, Context>(::CourseMaterialManager)

    var mContext: Context? = context
    var mainHandler: Handler = Handler(Looper.getMainLooper())
    var materialApi: CourseMaterialApi = CourseMaterialApi()
    /**
     * Stays null until the first successful load and is then replaced as a whole on each later
     * load. Update edits titles of entries in place and delete removes entries.
     */
    var courseMaterial:ArrayList< CourseMaterialItemOutputModel>? = null

    /**
     * Posts the block to the main looper, so it runs on a later turn of the main thread, never
     * before this call returns.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post(handler)
    }

    fun loadCourseMaterial(courseId: Long, handler: (String?) -> Unit) {
        try {
            materialApi.courseMaterialGetMaterialForCourseAsync(courseId, object : ApiCallback<List<CourseMaterialItemOutputModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: List<CourseMaterialItemOutputModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A null result becomes an empty list, so after any successful load the cache
                    // is non-null. The cache is assigned before the handler is posted, so the
                    // handler already sees the new list.
                    courseMaterial = ArrayList(result.orEmpty());
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }
            })
        } catch (e: Exception) {
            // Reached only if starting the request throws; the handler then runs synchronously on
            // the caller's thread instead of being posted.
            handler(e.message)
        }

    }

    fun updateMaterialItem(model: CourseMaterialItemInputModel, handler: (String?) -> Unit) {
        try {
            materialApi.courseMaterialUpdateMaterialItemForCourseAsync(model, object : ApiCallback<CourseMaterialItemOutputModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message);
                    }
                }

                override fun onSuccess(result: CourseMaterialItemOutputModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Matches the cached entry by the returned id and copies only its title. If
                    // the cache is null or holds no such id, nothing changes, yet the handler
                    // still receives null.
                    val item = courseMaterial?.firstOrNull { it.id == result?.id }
                    if (item != null) {
                        item.title = result?.title
                    }
                    runOnMain { handler(null) }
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

    fun deleteMaterialItem(itemId: Long, handler: (String?) -> Unit) {
        try {
            materialApi.courseMaterialDeleteMaterialFileAsync(itemId, object : ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message);
                    }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Removes the first cached entry with this id, on the main thread, as lists
                    // show it. If the list is not loaded or the id is absent, nothing is removed.
                    runOnMain {
                        val found = courseMaterial?.firstOrNull { it.id == itemId }
                        if (found != null) {
                            courseMaterial?.remove(found)
                        }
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

    fun addMaterialItem(file: File?, model: CourseMaterialItemInputModel, progress: (Long, Long, Boolean) -> Unit, handler: (String?) -> Unit) {
        try {
            materialApi.courseMaterialAddMaterialItemForCourseAsync(model, object : ApiCallback<CourseMaterialItemOutputModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: CourseMaterialItemOutputModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {

                    // When userDriveItemId is set, success is reported at once: no file is
                    // uploaded and the cached list is not refreshed. Otherwise the upload is sent
                    // against the new item's id, or 0 when the result or its id is null.
                    if (model.userDriveItemId != null) {
                        runOnMain { handler(null) }
                    } else {
                        // Upload the file for the new item, then reload the course's material list
                        uploadFile(result?.id ?: 0L, file!!, progress, { uploadError ->
                            if (uploadError == null) {
                                // The reload replaces the cache with the server's list, which now
                                // includes the new item. loadCourseMaterial already posts its
                                // handler to the main thread, and the extra runOnMain posts again,
                                // so the caller's handler runs one main-loop turn later.
                                loadCourseMaterial(model.courseId) {
                                    runOnMain {
                                        handler(it)
                                    }
                                }
                            } else {
                                runOnMain {
                                    handler(uploadError)
                                }
                            }
                        })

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
     * Sends the file for an existing item id. Completion and every progress report are forwarded
     * to the main thread, and progress is only reported here, not by the other calls.
     */
    internal fun uploadFile(itemId: Long, file:File, progress: (Long, Long, Boolean) -> Unit, handler: (String?) -> Unit){
        try {
            materialApi.courseMaterialUploadMaterialFileAsync(file, itemId,object : ApiCallback<Void?> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message); }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(null) }
                }
                // Each report is posted separately, so the main thread receives the byte counts in
                // the order they were posted, with the done flag passed unchanged.
                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                    runOnMain {
                        progress(bytesWritten, contentLength, done)
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }
            })
        }catch (e:Exception){
            handler(e.message)
        }
    }


}
