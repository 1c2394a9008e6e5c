/*
 * Wraps the generated faculty-member and excuse API clients in one shared instance. Each fetch or
 * update method starts an asynchronous call and reports back through a caller-supplied handler,
 * which gets a null message on success or the error message on failure. Callback results are
 * posted to the main looper through runOnMain, but an exception thrown while starting a call
 * reaches the handler directly. loadExcuseByCourse fills courseExcuses, which filterCourseExcuse
 * reads, so filtering returns an empty list until a course load has succeeded.
 */
package com.valnoren.fastattendance.managers.facultymember

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.managers.SingletonHolder
import io.paperdb.Paper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.ExecuseApi
import io.swagger.client.api.FacultyMemberApi
import io.swagger.client.model.ExecuseViewModel
import io.swagger.client.model.StudentExecuseViewModel
import io.swagger.client.model.UpdateExecuseBindingModel

/**
 * The constructor is private, so instances come only through the companion, which hands this
 * constructor reference to SingletonHolder.
 */
class FacultyMemberCourseExcuseManager private constructor(context: Context){
    companion object : SingletonHolder<FacultyMemberCourseExcuseManager, Context>(::FacultyMemberCourseExcuseManager)

    //utilities to be used in this implementation
    var mContext: Context? = context
    /**
     * Bound to the main looper so that posted handlers run on the UI thread whichever thread the
     * API callback arrives on.
     */
    var mainHandler = Handler(Looper.getMainLooper())
    var facultyMemberApi = FacultyMemberApi()
    var excuseApi = ExecuseApi()

    //manager data
    var courseExcuses : List<StudentExecuseViewModel>? = null
    /**
     * Stays null until a history load succeeds, and is set back to null if a success delivers a
     * null result.
     */
    var studentExcuseHistory : List<ExecuseViewModel>? = null
    //method to run codes on main thread
    fun runOnMain(handler:() -> Unit)
    {
        // Posting rather than calling directly queues the handler behind work already on the main
        // thread, so it runs later even when called from there.
        mainHandler.post {
            handler()
        }
    }

    /**
     * Fetches one excuse without caching it: the handler gets the model and null on success, or
     * null and the exception message, itself possibly null, on failure.
     */
    fun getStudentExcuse(excuseId : Long,handler : (StudentExecuseViewModel?,String?) -> Unit)
    {
        try {
            facultyMemberApi.facultyMemberGetExecuseAsync(excuseId,object : ApiCallback<StudentExecuseViewModel>{
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(null,e?.message)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onSuccess(result: StudentExecuseViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(result,null)
                    }
                }
            })
        }
        catch (e:Exception)
        {
            // Reached if starting the call throws; unlike the callback paths, this runs the
            // handler synchronously on the caller's thread.
            handler(null,e.message)
        }
    }

    fun loadExcuseByCourse(courseId : Long, handler : (String?) -> Unit)
    {
        try {
            facultyMemberApi.facultyMemberGetExecuseByCourseAsync(courseId,object : ApiCallback<List<StudentExecuseViewModel>>{
                override fun onSuccess(result: List<StudentExecuseViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Assigned before the main-thread post, so when the handler runs,
                    // filterCourseExcuse already sees the new list.
                    courseExcuses = result
                    // Also persists the list to Paper storage under the key courseExcuses; nothing
                    // in this class reads it back.
                    Paper.book().write("courseExcuses",courseExcuses)
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }
            })
        }
        catch (e:Exception)
        {
            handler(e.message)
        }
    }

    fun updateExcuseState(model : UpdateExecuseBindingModel,handler : (String?) -> Unit)
    {
        try {
            // A Void result carries nothing, so success is signalled only by a null message;
            // courseExcuses is not refreshed here, so callers need to reload to see the new state.
            facultyMemberApi.facultyMemberUpdateExecuseStateAsync(model,object : ApiCallback<Void>{
                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                       handler(e?.message)
                    }
                }
            })
        }
        catch (e:Exception)
        {
            handler(e.message)
        }
    }

    fun loadExcuseHistory(courseId: Long,studentId: Long,handler : (String?) -> Unit)
    {
        try {
            excuseApi.execuseGetStudentExecusesByCourseAsync(courseId,studentId,object : ApiCallback<List<ExecuseViewModel>>{
                override fun onSuccess(result: List<ExecuseViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    studentExcuseHistory = result
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                }

                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain {
                        handler(e?.message)
                    }
                }
            })
        }
        catch (e:Exception)
        {
            handler(e.message)
        }
    }

    // matches the search text against the student's name or university id, ignoring case
    fun filterCourseExcuse(searchText: String?, state: StudentExecuseViewModel.SateEnum?) : List<StudentExecuseViewModel>
    {
        // With both filters null this returns the cached list as is, and before any load an empty
        // one.
        var filterList : List<StudentExecuseViewModel> = courseExcuses ?: ArrayList<StudentExecuseViewModel>()

        if (searchText != null){
            if (state != null) {
                // A student whose name or universityId is null cannot match on that field, since
                // the safe-call chain yields null and null == true is false. Example: searchText
                // "ab" matches name "Abel" because contains ignores case.
                filterList = courseExcuses?.filter {
                    ((it.student?.name?.contains(searchText, true) == true) or (it.student?.universityId?.contains(searchText, true) == true)) and (it.sate == state)
                } ?: filterList
            } else {
                filterList = courseExcuses?.filter {
                    (it.student?.name?.contains(searchText, true) == true) or (it.student?.universityId?.contains(searchText, true) == true)
                } ?: filterList
            }
        }
        else
        {
            if (state != null) {
                // Keeps only entries whose sate equals the given value exactly.
                filterList = courseExcuses?.filter {
                    (it.sate == state)
                } ?: filterList
            }
        }
        return filterList
    }
}
