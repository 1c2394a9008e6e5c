/*
 * Fetches a course's warnings, or one student's warnings in a course, through the generated API
 * clients, and sends, bulk-sends or deletes warnings. Fetched lists are kept in memory and saved
 * with Paper under keys built from the ids. Each operation reports back through a handler that
 * gets null on success or an error message; API callbacks post it to the main thread. Each load
 * method replaces the in-memory list with the cached copy right after it issues the request, so
 * callers see cached data until a successful response overwrites it.
 */
package com.valnoren.fastattendance.managers.facultymember

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.SingletonHolder
import io.paperdb.Paper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.FacultyMemberApi
import io.swagger.client.api.WarningApi
import io.swagger.client.model.BulkWarningModel
import io.swagger.client.model.SendWarningBindingModel
import io.swagger.client.model.WarningViewModel

/**
 * The constructor is private, so instances are only created through the companion.
 */
class FacultyMemberWarningManager private constructor(context: Context) {

    var mContext: Context? = context

    /**
     * Bound to the main looper, so anything posted through runOnMain runs on the UI thread,
     * whatever thread the API callback arrives on.
     */
    var mainHandler = Handler(Looper.getMainLooper())

    var facultyMemberApi = FacultyMemberApi()

    var warningApi = WarningApi()

    /**
     * Nullable, but filterCourseWarnings treats null as an empty list.
     */
    var courseWarnings: ArrayList<WarningViewModel>? = arrayListOf()

    /**
     * Holds the warnings from the most recent loadStudentWarnings call, for whichever course and
     * student pair was last requested.
     */
    var studnetWarnings = arrayListOf<WarningViewModel>()

    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }

    /**
     * The handler fires once the request finishes, and by then courseWarnings holds either the
     * fresh result or the cached copy read at the end of this method.
     */
    fun loadWarningsByCourse(courseId: Long, handler: (String?) -> Unit) {
        try {
            facultyMemberApi.facultyMemberGetWarningsByCourseAsync(courseId, object: ApiCallback<List<WarningViewModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: List<WarningViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    if(result != null) {
                        // Copies the result into a new ArrayList that is kept in memory and
                        // written under the "courseWarnings" key followed by the course id.
                        courseWarnings = arrayListOf(*result.toTypedArray())
                        Paper.book().write("courseWarnings$courseId", courseWarnings)
                    }

                    // Runs even when result is null, so a null body counts as success and the list
                    // stays at its cached value.
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch (ex: Exception) {
            // An exception thrown while starting the request reaches the handler on the caller's
            // thread rather than through runOnMain. The cache read below still runs afterwards.
            handler(ex.message)
        }

        // Use the cached list until the request completes
        courseWarnings = Paper.book().read("courseWarnings$courseId", arrayListOf())
    }

    fun loadStudentWarnings(courseId: Long, studentId: Long, handler: (String?) -> Unit) {
        try {
            facultyMemberApi.facultyMemberGetWarningsByCourseAndStudentAsync(courseId, studentId, object: ApiCallback<List<WarningViewModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: List<WarningViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    if(result != null) {
                        studnetWarnings = arrayListOf(*result.toTypedArray())
                        Paper.book().write("studnetWarnings$courseId-$studentId", studnetWarnings)
                    }

                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (ex: Exception) { handler(ex.message) }

        // Falls back to an empty list when nothing is stored. For course 7 and student 42 the key
        // is "studnetWarnings7-42".
        studnetWarnings = Paper.book().read("studnetWarnings$courseId-$studentId", arrayListOf())
    }

    /**
     * No in-memory list or cache is changed here, so callers must reload to see the new warning.
     */
    fun sendWarning(model: SendWarningBindingModel, handler: (String?) -> Unit) {
        try {
            facultyMemberApi.facultyMemberSendWarningAsync(model, object: ApiCallback<Void>{
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (ex: Exception) { handler(ex.message) }
    }

    fun sendBulkWarnings(model: BulkWarningModel, handler: (String?) -> Unit) {
        try {
            // Bulk sending goes through warningApi, while every other call in this class uses
            // facultyMemberApi.
            warningApi.warningSendBulkWariningsAsync(model, object: ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (ex: Exception) { handler(ex.message) }
    }

    /**
     * The deleted warning stays in courseWarnings, studnetWarnings and the Paper cache until the
     * lists are loaded again.
     */
    fun deleteWarning(warningId: Long, handler: (String?) -> Unit) {
        try {
            facultyMemberApi.facultyMemberDeleteWarningAsync(warningId, object: ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch (ex: Exception) { handler(ex.message) }
    }

    /**
     * With a null search text the full course list is returned. Otherwise matching is a
     * case-insensitive substring test on the student's name, so "ali" matches "Alice". Warnings
     * with no student or no name never match, and an empty search text matches every named
     * student.
     */
    fun filterCourseWarnings(searchText: String?): List<WarningViewModel> {
        var warnings = courseWarnings ?: arrayListOf()
        if (searchText != null) {
            courseWarnings?.filter {
                it.student?.name?.contains(searchText, true) ?: false
            }?.let {
                // The filtered result is a new ArrayList, while the unfiltered path returns the
                // stored list object itself.
                warnings = ArrayList(it)
            }
        }
        return warnings
    }

    /**
     * Matching is exact and case-sensitive, so "first" or any unknown type falls through to
     * R.string.other. The result is null when mContext is null.
     */
    fun getLocalizedWarningType(warningType: String): String? {
        return when (warningType) {
            "First" -> mContext?.getString(R.string.first)
            "Second" -> mContext?.getString(R.string.second)
            "Third" -> mContext?.getString(R.string.third)
            "Fourth" -> mContext?.getString(R.string.fourth)
            "Fifth" -> mContext?.getString(R.string.fifth)
            else -> mContext?.getString(R.string.other)
        }
    }

    /**
     * Passes the private constructor reference to SingletonHolder, which takes a Context as its
     * argument.
     */
    companion object : SingletonHolder<FacultyMemberWarningManager, Context>(::FacultyMemberWarningManager)
}
