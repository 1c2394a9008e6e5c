/*
 * Keeps a process-wide cache of a course's students and one student's change history, filled by
 * asynchronous calls to FacultyMemberApi. Every public operation starts a request and takes a
 * callback. Results from the request are stored in the shared lists, and then the caller's handler
 * is posted to the main thread through runOnMain. Errors thrown while starting a request go to the
 * handler at once, on the caller's thread. Callers must run loadStudents before students or
 * filteredStudents return anything, and before add has a list to append to.
 */
package com.valnoren.fastattendance.managers.facultymember

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.managers.SingletonHolder
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.FacultyMemberApi
import io.swagger.client.model.StudentViewModel

/**
 * The constructor is private, so instances come only from the companion SingletonHolder, which is
 * given a reference to this constructor.
 */
class FacultyMemberStudentManager private constructor(context: Context){

    /**
     * The roster from the last successful loadStudents, or null if no load has succeeded yet. Each
     * load replaces it completely, and add appends to it.
     */
    var students: ArrayList<StudentViewModel>? = null
    /**
     * The snapshots from the last successful loadStudentChangeHistory, or null before one
     * succeeds.
     */
    var studentHistory : ArrayList<StudentViewModel>? = null
    var mainHandler : Handler = Handler(Looper.getMainLooper())
    var facultyMemberApi: FacultyMemberApi = FacultyMemberApi()
    var mContext: Context? = context

    /**
     * Always posts rather than calling directly, so the handler runs on a later pass of the main
     * looper even when called from the main thread.
     */
    fun runOnMain(handler: () -> Unit){
        mainHandler.post{handler()}
    }

    /**
     * Looks a student up by user id string, not by numeric student id; the overload below uses a
     * different endpoint. On success the error is null, and on failure the student is null.
     */
    fun getStudent(courseId: Long, userId: String, handler: (student: StudentViewModel?, err: String?) -> Unit){
        try {
            facultyMemberApi.facultyMemberGetStudentAsync(courseId, userId, object: ApiCallback<StudentViewModel>{
                override fun onSuccess(
                    result: StudentViewModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(result, null) }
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

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null, e?.message) }
                }
            })
        } catch (e: Exception){
            // This path covers exceptions thrown while the request is being set up. Here the
            // handler runs synchronously on the calling thread, not on the main thread.
            handler(null, e.message)
        }
    }

    /**
     * Same contract as the overload above, but the student is found by numeric student id.
     */
    fun getStudent(courseId: Long, studentId: Long, handler: (student: StudentViewModel?, err: String?) -> Unit){
        try {
            facultyMemberApi.facultyMemberGetStudentByIdAsync(courseId, studentId, object: ApiCallback<StudentViewModel>{
                override fun onSuccess(
                    result: StudentViewModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(result, null) }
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

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null, e?.message) }
                }
            })
        } catch (e: Exception){
            handler(null, e.message)
        }
    }

    /**
     * Replaces the cached roster for one course. The handler gets only an error message, which is
     * null on success, so callers read the result from students afterwards.
     */
    fun loadStudents(courseId: Long, handler: (err: String?) -> Unit){
        try {
            facultyMemberApi.facultyMemberGetCourseStudentsAsync(courseId, object: ApiCallback<List<StudentViewModel>> {
                override fun onSuccess(
                    result: List<StudentViewModel>?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // orEmpty turns a null body into an empty list, so students is non-null after
                    // any success. The list is assigned before the post, so the main-thread
                    // handler sees the new roster.
                    students = ArrayList(result.orEmpty())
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

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // On failure the previous value of students is kept unchanged.
                    runOnMain { handler(e?.message) }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * Replaces studentHistory with the server's log for one student, following the same
     * store-then-post pattern as loadStudents.
     */
    fun loadStudentChangeHistory(studentId: Long, handler: (err: String?) -> Unit) {
        try {
            facultyMemberApi.facultyMemberGetStudentLogAsync(studentId, object: ApiCallback<List<StudentViewModel>> {
                override fun onSuccess(
                    result: List<StudentViewModel>?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    studentHistory = ArrayList(result.orEmpty())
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

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * Deletes the enrolment, then reloads the whole roster instead of removing the entry locally.
     * The caller's handler therefore fires only after both requests finish.
     */
    fun remove(studentId: Long, fromCourseId: Long, handler: (err: String?) -> Unit) {
        try {
            facultyMemberApi.facultyMemberDeleteStudentFromCourseAsync(studentId, fromCourseId, object: ApiCallback<Void> {
                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // reload the course's students so the local list reflects the removal
                    loadStudents(fromCourseId) {
                        // The reload's handler already runs on the main thread, and posting again
                        // delays the caller's handler by one more looper pass. A reload error
                        // reaches the caller in the same form as a delete error.
                        s -> runOnMain { handler(s) }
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

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * Enrols a student by code. On success the returned student is appended locally instead of
     * reloading the roster.
     */
    fun add(courseId: Long, code: String, handler: (err: String?) -> Unit) {
        try {
            facultyMemberApi.facultyMemberEnrollStudentByCodeAsync(courseId, code, object: ApiCallback<StudentViewModel> {
                override fun onSuccess(
                    result: StudentViewModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // The student is appended only if a roster is already cached. If students is
                    // null, the result is dropped and the next loadStudents brings it in.
                    if(result != null)
                        students?.add(result)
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

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * Returns the cached roster, narrowed by searchText when one is given and sorted by
     * universityId or by name. It returns an empty list if nothing is cached.
     */
    fun filteredStudents(searchText: String?, sortBy: String = "id"): ArrayList<StudentViewModel> {
        // With no search text this is the same list object as students, so the in-place sort below
        // reorders the cached roster itself.
        var filteredStds: ArrayList<StudentViewModel> = students ?: ArrayList()

        if(searchText != null) {
            // Names match case-insensitively, but universityId needs an exact-case substring
            // match. For example, searching "ann" matches the name "Joanne" but not the id "ANN7".
            val matches = students?.filter{
                (it.name?.contains(searchText, true) == true)
                || it.universityId?.contains(searchText) == true
            }
            // matches is null only when students is null, and in that case filteredStds stays an
            // empty list.
            if(matches != null)
                filteredStds = ArrayList(matches)
        }

        // Any value other than "id" sorts by name. sortBy is stable and puts null keys first.
        if(sortBy == "id")
            filteredStds.sortBy { it.universityId }
        else
            filteredStds.sortBy { it.name }

        return filteredStds
    }

    /**
     * Gives one shared instance. The Context passed to it is kept in mContext.
     */
    companion object : SingletonHolder<FacultyMemberStudentManager, Context>(::FacultyMemberStudentManager)
}
