/*
 * Keeps a faculty member's attendance data in memory and in step with the server. Each load or
 * change method starts an asynchronous API call, stores what comes back in a field, and then calls
 * the caller's handler with null on success or an error message. Every handler call is posted to
 * the main looper through runOnMain. Sheet lists are cached with Paper per course, while the
 * filters and the count methods read only the last fetched detail or student report, so
 * loadAttendanceLines or loadSingleStudentAttendances must finish before those see any data.
 */
package com.valnoren.fastattendance.managers.facultymember

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valnoren.fastattendance.managers.SingletonHolder
import io.paperdb.Paper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.FacultyMemberApi
import io.swagger.client.api.ReportApi
import io.swagger.client.model.AttendanceSummaryViewModel
import io.swagger.client.model.AttendanceViewModel
import io.swagger.client.model.BulkMarkAttendanceInputModel
import io.swagger.client.model.FacultyMemberAttendanceLineViewModel
import io.swagger.client.model.FacultyMemberAttendanceViewModel
import io.swagger.client.model.FacultyMemberStudentAttendanceViewModel
import io.swagger.client.model.UpdateAttendanceBindingModel

/**
 * The constructor is private, so instances come only through the companion, which is handed the
 * constructor reference.
 */
class FacultyMemberAttendanceManager private constructor(context: Context){
    companion object: SingletonHolder<FacultyMemberAttendanceManager, Context>(::FacultyMemberAttendanceManager)

    var mContext: Context? = null
    var facultyMemberApi = FacultyMemberApi()
    var reportApi = ReportApi()
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread the API callback arrives on.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Sheets of the course most recently passed to loadAttendances; createAttendanceSheet puts new
     * sheets at the front and deleteAttendance takes them out.
     */
    var attendances: ArrayList<AttendanceViewModel> = ArrayList()
    /**
     * Set by loadAttendanceLines and read by attendanceLines and by the two count methods, which
     * change its totals in place.
     */
    var attendanceDetail: FacultyMemberAttendanceViewModel? = null
    /**
     * Never null: a null server result is stored as an empty list.
     */
    var attendanceSummary: List<AttendanceSummaryViewModel> = ArrayList()
    /**
     * Set by loadSingleStudentAttendances; its lines feed singleStudentAttendanceLines.
     */
    var singleStudentAttendanceSummary: FacultyMemberStudentAttendanceViewModel? = null

    init {
        mContext = context
        // Sheets are cached per course, under "attendances" followed by the course id, and read
        // when a course is loaded; nothing is stored under the bare key, so this starts empty.
        attendances = Paper.book().read("attendances", ArrayList())
    }

    /**
     * Handler.post queues the block, so it runs on a later turn of the main loop, not inline, even
     * when called from the main thread.
     */
    fun runOnMain(handler: () -> Unit){
        this.mainHandler.post {
            handler()
        }
    }

    fun loadAttendances(courseId: Long, handler: (error: String?) -> Unit){

        // Loads the course's cached copy first, so the list holds its last saved sheets while the request
        // runs and stays that way if it fails.
        attendances = Paper.book().read("attendances$courseId", ArrayList())

        // Only exceptions thrown while the call is being set up land in the catch below; failures
        // after that arrive through onFailure.
        try {
            this.facultyMemberApi.facultyMemberGetAttendancesAsync(courseId, object: ApiCallback<List<AttendanceViewModel>> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // The error message may be null, and the handler receives it as it is; the
                    // cached list loaded above is left in place.
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: List<AttendanceViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // Copied into an ArrayList so that later add and remove calls work on a
                    // mutable list, then saved under the course's key read above.
                    this@FacultyMemberAttendanceManager.attendances = ArrayList(result.orEmpty())
                    Paper.book().write("attendances$courseId", this@FacultyMemberAttendanceManager.attendances)
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

            })
        } catch(ex: Exception){
            // Errors thrown before the request starts are reported the same way as server
            // failures, so callers need only one error path.
            runOnMain { handler(ex.message) }
        }
    }

    /**
     * Reads never use the backing field: each read returns the lines of attendanceDetail, or a new
     * empty list while no detail is loaded.
     */
    var attendanceLines: List<FacultyMemberAttendanceLineViewModel> = ArrayList()
        get() = this@FacultyMemberAttendanceManager.attendanceDetail?.lines ?: ArrayList()

    /**
     * On success attendanceDetail is replaced even when the result is null, which empties
     * attendanceLines and turns the count methods into no-ops; on failure the earlier detail
     * stays.
     */
    fun loadAttendanceLines(attendanceId: Long, handler: (error: String?) -> Unit){
        try {
            this.facultyMemberApi.facultyMemberGetAttendanceLinesAsync(attendanceId, object:  ApiCallback<FacultyMemberAttendanceViewModel?> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: FacultyMemberAttendanceViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    this@FacultyMemberAttendanceManager.attendanceDetail = result

                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch(ex: Exception){
            runOnMain { handler(ex.message) }
        }
    }
    
    
    
    /**
     * Replaces singleStudentAttendanceSummary with the server's report for one student in one
     * course; the report may be null, which leaves singleStudentAttendanceLines empty.
     */
    fun loadSingleStudentAttendances(courseId: Long, studentId: Long, handler: (error: String?) -> Unit){
        try {
            this.reportApi.reportGetStudentAttendanceAsyncAsync(courseId, studentId, object:  ApiCallback<FacultyMemberStudentAttendanceViewModel?> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: FacultyMemberStudentAttendanceViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    this@FacultyMemberAttendanceManager.singleStudentAttendanceSummary = result
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch(ex: Exception){
            runOnMain { handler(ex.message) }
        }
    }

    /**
     * On success the whole summary list is replaced; on failure the previous list stays for
     * filteredAttendanceSummary.
     */
    fun loadAttendanceSummary(courseId: Long, handler: (error: String?) -> Unit){
        try {
            this.facultyMemberApi.facultyMemberGetAttendanceSummaryAsync(courseId, object: ApiCallback<List<AttendanceSummaryViewModel>?> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: List<AttendanceSummaryViewModel>?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    this@FacultyMemberAttendanceManager.attendanceSummary = result ?: ArrayList()
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch(ex: Exception){
            runOnMain { handler(ex.message) }
        }
    }

    /**
     * Only sends the model; no cached field changes here, so callers that show totals adjust them
     * with the count methods or reload.
     */
    fun updateAttendance(model: UpdateAttendanceBindingModel, handler: (error: String?) -> Unit){
        try {
            this.facultyMemberApi.facultyMemberUpdateAttendanceAsync(model, object: ApiCallback<Void> {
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
        } catch (ex: Exception){
            runOnMain { handler(ex.message) }
        }
    }

    /**
     * The new sheet is written under this course's key together with the list already in memory,
     * so loadAttendances for the same course should have run first, or the saved list would mix in
     * another course's sheets.
     */
    fun createAttendanceSheet(courseId: Long, handler: (error: String?) -> Unit){
        try {
            this.facultyMemberApi.facultyMemberCreateAttendanceAsync(courseId, object: ApiCallback<AttendanceViewModel> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }
                override fun onSuccess(result: AttendanceViewModel?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A null result still counts as success: nothing is added or saved, and the
                    // handler gets null.
                    if(result != null) {
                        // Index 0 puts the new sheet at the head of the list.
                        attendances?.add(0, result)
                        Paper.book().write("attendances$courseId", attendances)
                    }
                    runOnMain { handler(null) }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) { }
                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) { }
            })

        } catch(ex: Exception){
            runOnMain { handler(ex.message) }
        }
    }

    /*
    * Delete Attendance Sheet
    * */
    fun deleteAttendance(attendanceId: Long, handler: (error: String?) -> Unit){
        try {
            // On success the sheet is removed from the in-memory list only; the copy saved under
            // the course key is not rewritten here.
            this.facultyMemberApi.facultyMemberDeleteAttendanceAsync(attendanceId, object: ApiCallback<Void>{
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }
                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A sheet that the cached list no longer holds leaves it unchanged.
                    val model = attendances.firstOrNull { m -> m.id == attendanceId }
                    // Removal matches on id, not on object identity, so a sheet read back from the
                    // Paper cache is still found.
                    model?.let { attendances.remove(it) }
                    runOnMain { handler(null) }
                }
                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) { }
                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) { }

            })
        } catch (ex: Exception) {
            runOnMain { handler(ex.message) }
        }
    }


    /**
     * The attendanceId is not sent with the request; it only tells the reload which sheet's lines
     * to fetch after the marks are saved.
     */
    fun bulkMarkAttendance(attendanceId: Long, model: BulkMarkAttendanceInputModel, handler: (error: String?) -> Unit){
        try {
            this.facultyMemberApi.facultyMemberBulkMarkAttendanceAsync(model, object: ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // The caller's handler fires only after the reload finishes, with the reload's
                    // error if it fails, so attendanceDetail already holds the new states and
                    // totals when it runs.
                    loadAttendanceLines(attendanceId) {s -> runOnMain { handler(s) } }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch(ex: Exception){
            runOnMain { handler(ex.message) }
        }
    }

    /**
     * Sends the same bulk-mark request as bulkMarkAttendance but reloads the one student's report
     * afterwards instead of a sheet's lines.
     */
    fun bulkMarkSingleStudentAttendance(courseId: Long, studentId: Long, model: BulkMarkAttendanceInputModel, handler: (error: String?) -> Unit){
        try {
            this.facultyMemberApi.facultyMemberBulkMarkAttendanceAsync(model, object: ApiCallback<Void> {
                override fun onFailure(e: ApiException?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    runOnMain { handler(e?.message) }
                }

                override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
                    // A failed reload is passed on as an error even though the marks were saved.
                    loadSingleStudentAttendances(courseId, studentId) {s -> runOnMain { handler(s) } }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }
            })
        } catch(ex: Exception){
            runOnMain { handler(ex.message) }
        }
    }

    /*Attendance Filter*/
    fun filteredAttendanceLines(state: String?, searchText: String?): List<FacultyMemberAttendanceLineViewModel> {
        // Filters attendanceLines, so it returns an empty list until loadAttendanceLines has
        // stored a detail with lines.
        return attendanceLines.filter { m ->
        if(state != null && searchText != null)
            // With both filters set a line must match the state and match the text in either name
            // or university id; for example "late" becomes LATE, and "ab" matches "Abbas" since
            // the match ignores case.
            m.state == FacultyMemberAttendanceLineViewModel.StateEnum.valueOf(state.toUpperCase()) && (
                m.studentName.contains(searchText, true) || m.studentUniversityId.contains(searchText, true) ) else if(state != null)
            // valueOf throws IllegalArgumentException when the upper-cased state names no
            // constant, so callers must pass enum names such as "absent" or "present".
            m.state == FacultyMemberAttendanceLineViewModel.StateEnum.valueOf(state.toUpperCase()) else if(searchText != null)
            (m.studentName.contains(searchText, true) || m.studentUniversityId.contains(searchText, true)) else true
        }
    }
    /**
     * Filters by the same case-insensitive name or university id match, then sorts the result; the
     * stored summary list keeps its order.
     */
    fun filteredAttendanceSummary(searchText: String?, sortBy: String = "id"): List<AttendanceSummaryViewModel> {
        val result = attendanceSummary.filter { m -> if(searchText != null) (m.studentName.contains(searchText, true) || m.studentUniversityId.contains(searchText, true)) else true }
        // Only the exact string "id" sorts by university id; any other value, such as "name",
        // sorts by student name.
        if(sortBy == "id")
            return result.sortedWith(compareBy { s -> s.studentUniversityId })
        else
            return result.sortedWith(compareBy { s -> s.studentName })
    }



    /**
     * Like attendanceLines, each read comes from singleStudentAttendanceSummary and gives a new
     * empty list while no report is loaded.
     */
    var singleStudentAttendanceLines: List<FacultyMemberAttendanceLineViewModel> = ArrayList()
        get() = this@FacultyMemberAttendanceManager.singleStudentAttendanceSummary?.attendanceLines ?: ArrayList()

    /**
     * A null state returns every line; a state string is matched the same way as in
     * filteredAttendanceLines, with the same exception for unknown names.
     */
    fun filteredSingleAttendanceLines(state: String?): List<FacultyMemberAttendanceLineViewModel> {
        return singleStudentAttendanceLines.filter { m ->
            if(state != null) m.state == FacultyMemberAttendanceLineViewModel.StateEnum.valueOf(state.toUpperCase()) else true
        }
    }

    /* Sum */

    fun incrementStateCount(state: FacultyMemberAttendanceLineViewModel.StateEnum){
        // Each branch reads one total, treating null as 0, and writes it back plus one; for
        // example totalLate 3 becomes 4, and with no detail loaded both the read and the write are
        // skipped.
        if(state == FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT){
            val ta = this@FacultyMemberAttendanceManager.attendanceDetail?.totalAbsent ?: 0
            this@FacultyMemberAttendanceManager.attendanceDetail?.totalAbsent = ta + 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.EXECUSE){
            val te = this@FacultyMemberAttendanceManager.attendanceDetail?.totalExecuse ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalExecuse = te + 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.LATE){
            val tl = this@FacultyMemberAttendanceManager.attendanceDetail?.totalLate ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalLate = tl + 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.LEFTEARLY){
            val tle = this@FacultyMemberAttendanceManager.attendanceDetail?.totalLeftEarly ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalLeftEarly = tle + 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.LATEANDLEFTEARLY){
            val tlle = this@FacultyMemberAttendanceManager.attendanceDetail?.totalLateAndLeftEarly ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalLateAndLeftEarly = tlle + 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.PRESENT){
            val tp = this@FacultyMemberAttendanceManager.attendanceDetail?.totalPresent ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalPresent = tp + 1
        }
    }

    /**
     * Mirrors incrementStateCount with minus one and no lower bound: totalAbsent 2 becomes 1, and
     * a null total is read as 0 and stored as -1. Changing a line's state usually pairs this call
     * for the old state with incrementStateCount for the new one.
     */
    fun decrementStateCount(state: FacultyMemberAttendanceLineViewModel.StateEnum){

        if(state == FacultyMemberAttendanceLineViewModel.StateEnum.ABSENT){
            val ta = this@FacultyMemberAttendanceManager.attendanceDetail?.totalAbsent ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalAbsent = ta - 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.EXECUSE){
            val te = this@FacultyMemberAttendanceManager.attendanceDetail?.totalExecuse ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalExecuse = te - 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.LATE){
            val tl = this@FacultyMemberAttendanceManager.attendanceDetail?.totalLate ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalLate = tl - 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.LEFTEARLY){
            val tle = this@FacultyMemberAttendanceManager.attendanceDetail?.totalLeftEarly ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalLeftEarly = tle - 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.LATEANDLEFTEARLY){
            val tlle = this@FacultyMemberAttendanceManager.attendanceDetail?.totalLateAndLeftEarly ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalLateAndLeftEarly = tlle - 1
        }
        else if(state == FacultyMemberAttendanceLineViewModel.StateEnum.PRESENT){
            val tp = this@FacultyMemberAttendanceManager.attendanceDetail?.totalPresent ?: 0

            this@FacultyMemberAttendanceManager.attendanceDetail?.totalPresent = tp - 1
        }
    }
}
