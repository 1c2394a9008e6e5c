/*
 * Keeps an in-memory cache of one course's exams and wraps the asynchronous calls of the generated
 * ExamApi so that each outcome reaches a caller-supplied handler on the main thread. loadExams
 * replaces courseExams, and the success callbacks of several later calls edit that cache in place
 * so screens can reread it without fetching again; updateExam, deleteExam and updateAnswerSheet
 * also send the "exam-updated" local broadcast. The synchronous helpers read the same cache:
 * newAnswerKey and checkValidModel work on an exam's answer-key sheets, while processExam turns
 * scanned choices into a student sheet whose mark getScore computes from the cached key. loadExams
 * must therefore have finished for the course before the helpers or the cache edits can find any
 * exam.
 */
package com.valnoren.fastattendance.managers.facultymember

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valnoren.fastattendance.managers.SingletonHolder

import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.ExamApi
import io.swagger.client.model.CreateBulkExamsFromTemplateInputModel
import io.swagger.client.model.CreateExamAnswerSheet
import io.swagger.client.model.CreateOrUpdateStudentAnswerSheetInputModel
import io.swagger.client.model.ExamAnswerKey
import io.swagger.client.model.ExamAnswerSheetOutputModel
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.StudentAnswer
import io.swagger.client.model.StudentAnswerSheetOutputModel
import io.swagger.client.model.StudentExamInfo
import io.swagger.client.model.UpdateExamAnswerSheet
import io.swagger.client.model.UpdateExamInputModel

import dorlatro.toInt

/**
 * Instances come only from the companion, which hands the private constructor to SingletonHolder
 * together with the Context argument.
 */
class ExamManager private constructor(context: Context) {

    /**
     * Bound to the main looper, so any block posted through runOnMain runs on the UI thread on a
     * later loop turn, even when it is posted from the main thread itself.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())

    fun runOnMain(handler: () -> Unit) {
        mainHandler.post { handler() }
    }

    /**
     * One client serves every request below, and each request returns at once and answers through
     * an ApiCallback on a thread the client chooses.
     */
    val examApi = ExamApi()

    /**
     * Read only to obtain the LocalBroadcastManager when a success callback sends
     * examUpdatedNotification.
     */
    var mContext: Context? = context

    /**
     * Intent action sent after a successful updateExam, deleteExam or updateAnswerSheet, so
     * receivers must register for exactly this string.
     */
    val examUpdatedNotification = "exam-updated"

    /**
     * Starts empty, so every lookup returns null until loadExams succeeds; loadExams swaps in a
     * new list, while the other callbacks add to or remove from the list and from each exam's
     * nested sheet lists.
     */
    var courseExams: ArrayList<ExamOutputModel>? = arrayListOf()

    companion object: SingletonHolder<ExamManager, Context>(::ExamManager)

    /**
     * Reports through the handler: null on success, or the exception message on failure; the
     * loaded exams are read from courseExams, not passed to the handler.
     */
    fun loadExams(courseId: Long, handler: (String?) -> Unit){
        try {
            examApi.examGetExamsForCourseAsync(courseId, object: ApiCallback<List<ExamOutputModel>> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}
                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}
                override fun onSuccess(
                    result: List<ExamOutputModel>,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // Runs on the callback thread before the handler is posted, so the handler
                    // already sees the new list; copying into a new ArrayList gives later removeIf
                    // and add calls a mutable list, and orEmpty turns a null body into an empty
                    // cache.
                    courseExams = ArrayList(result.orEmpty())
                    runOnMain { handler(null) }
                }
            })
        } catch (e: Exception){
            // An exception thrown while the request is being set up is reported straight away on
            // the calling thread, not posted through runOnMain.
            handler(e.message)
        }
    }

    /**
     * Failures report the server's response body, or "Error" when there is no exception or no
     * body; the cache is left as it was, and the broadcast is the only sign of the change.
     */
    fun updateExam(model: UpdateExamInputModel, handler: (String?) -> Unit){
        try {
            examApi.examUpdateExamAsync(model, object: ApiCallback<Void>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.responseBody ?: "Error") }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}
                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}
                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null)
                        // Sent after the handler and inside the same posted block, so both run on
                        // the main thread in this order.
                        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(Intent(examUpdatedNotification))
                    }
                }

            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    fun deleteExam(examId: Long, handler: (String?) -> Unit){
        try {
            examApi.examDeleteExamAsync(examId, object: ApiCallback<Void>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // The cache is edited on the main thread, as lists show it, before the handler.
                    // The broadcast is sent from the callback thread, not inside runOnMain.
                    runOnMain {
                        // Has no effect when the exam is not cached or the cache is null.
                        courseExams?.removeIf { it.id == examId }
                        handler(null)
                    }
                    LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(Intent(examUpdatedNotification))
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * On success the new sheet is appended to the cached exam's answerSheets, so newAnswerKey and
     * checkValidModel count it without a reload.
     */
    fun addAnswerSheet(model: CreateExamAnswerSheet, handler: (String?) -> Unit){
        try {
            examApi.examAddExamAnswerSheetAsync(model, object: ApiCallback<ExamAnswerSheetOutputModel>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onSuccess(
                    result: ExamAnswerSheetOutputModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // A null result or an exam that is not cached leaves the cache unchanged, and
                    // success is still reported. The cache is edited on the main thread, as lists
                    // show it.
                    runOnMain {
                        if (result != null) {
                            courseExams?.find { it.id == model.examId }?.let {
                                // When the cached exam has a null answerSheets list, nothing is
                                // added.
                                it.answerSheets?.add(result)
                            }
                        }
                        handler(null)
                    }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * The server needs only the sheet id; examId serves only to find the cached exam whose sheet
     * list is trimmed, and no broadcast is sent.
     */
    fun deleteAnswerSheet(examId: Long, examAnswerSheetId: Long, handler: (String?) -> Unit){
        try {
            examApi.examDeleteExamAnswerSheetAsync(examAnswerSheetId, object: ApiCallback<Void>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        // Each step is null-safe, so a missing exam, a null sheet list or an
                        // unknown sheet id leaves the cache unchanged.
                        courseExams?.firstOrNull { it.id == examId }?.answerSheets?.removeIf { it.id == examAnswerSheetId }
                        handler(null)
                    }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * The returned sheet is not written into courseExams; listeners learn of the change only
     * through the broadcast that follows the posted handler.
     */
    fun updateAnswerSheet(model: UpdateExamAnswerSheet, handler: (String?) -> Unit){
        try {
            examApi.examUpdateExamAnswerSheetAsync(model, object : ApiCallback<ExamAnswerSheetOutputModel>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // Like updateExam, the error text is the response body, falling back to
                    // "Error".
                    runOnMain { handler(e?.responseBody ?: "Error") }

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

                override fun onSuccess(
                    result: ExamAnswerSheetOutputModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null) }
                    LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(Intent(examUpdatedNotification))
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * The handler receives either the saved sheet with a null error or null with the response
     * body, or "Error" when there is none.
     */
    fun addOrUpdateStudentAnswerSheet(model: CreateOrUpdateStudentAnswerSheetInputModel, handler: (StudentAnswerSheetOutputModel?, String?) -> Unit){
        try {
            examApi.examAddOrUpdateStudentAnswerSheetAsync(model, object: ApiCallback<StudentAnswerSheetOutputModel>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null, e?.responseBody ?: "Error") }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onSuccess(
                    result: StudentAnswerSheetOutputModel?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // The cached exam takes the saved sheet in place of the student's old one, so
                    // its mark shows among the exam's students.
                    runOnMain {
                        result?.let { sheet ->
                            courseExams?.find { it.id == sheet.examId }?.studentAnswerSheets?.apply { removeIf { it.studentId == sheet.studentId }; add(sheet) }
                        }
                        // The saved sheet is still passed on when its exam is not cached and the
                        // cache edit above did nothing.
                        handler(result, null)
                    }
                }
            })
        } catch (e: Exception){
            handler(null, e.message)
        }
    }

    /**
     * Unlike addOrUpdateStudentAnswerSheet, success does not edit the cache, so
     * studentsAnswerSheetDictionary still returns the deleted sheet until loadExams runs again.
     */
    fun deleteStudentAnswerSheet(studentAnswerSheetId: Long, handler: (String?) -> Unit){
        try {
            examApi.examDeleteStudentAnswerSheetAsync(studentAnswerSheetId, object: ApiCallback<Void>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null) }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }

    /**
     * The fetched list is only handed to the handler and not stored; prepareStudentNameList is the
     * step that keeps a lookup from it.
     */
    fun loadStudentNameList(examId: Long, handler: (List<StudentExamInfo>?, String?) -> Unit){
        try {
            examApi.examGetStudentsNameListAsync(examId, object: ApiCallback<List<StudentExamInfo>>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null, e?.message) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onSuccess(
                    result: List<StudentExamInfo>?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // A successful call with a null body reaches the handler as two nulls.
                    runOnMain { handler(result, null) }
                }
            })
        } catch (e: Exception){
            handler(null, e.message)
        }
    }

    /**
     * Keys each cached student sheet by studentId, and a repeated studentId keeps the last sheet;
     * returns null when the exam is not cached or has no sheet list, and an empty map when the
     * list is empty.
     */
    fun studentsAnswerSheetDictionary(examId: Long): Map<Long?, StudentAnswerSheetOutputModel?>?{
        return courseExams?.firstOrNull {
            it.id == examId
        }?.studentAnswerSheets?.associateBy {
            it.studentId
        }
    }

    /**
     * Builds a blank answer-key sheet with every question preset to A and model A; an uncached
     * exam counts as zero sheets and one question, so it still yields a one-key sheet.
     */
    fun newAnswerKey(examId: Long): CreateExamAnswerSheet? {
        val model = courseExams?.find {
            it.id == examId
        }

        val sheetCount = model?.answerSheets?.size ?:0

        // Five sheets is the ceiling, matching the five models A to E that examModel can name; at
        // five or more the method returns null.
        if (sheetCount >= 5) {
            return null
        }

        // With numberOfQuestions 0 the range 1..0 is empty and the sheet has no keys; with 3 it
        // gets keys 1, 2 and 3.
        val count = model ?.numberOfQuestions ?: 1

        val answerKeys = mutableListOf<ExamAnswerKey>()

        for (value in 1..count) {
            val answerKey = ExamAnswerKey()
            // Key ids are 1-based question numbers, the same numbering processExam gives student
            // answers, which lets getScore pair them by id.
            answerKey.id = value.toLong()
            answerKey.key = ExamAnswerKey.KeyEnum.A

            answerKeys.add(answerKey)
        }

        val createExamAnswer = CreateExamAnswerSheet()
        createExamAnswer.examId = examId
        createExamAnswer.model = CreateExamAnswerSheet.ModelEnum.A
        createExamAnswer.answerKeys = answerKeys

        return createExamAnswer
    }

    /**
     * Returns an error message, or null when the model number is free; an exam with a null sheet
     * list accepts any model.
     */
    fun checkValidModel(examId: Long, model: Int): String?{
         val exam = courseExams?.find { it.id == examId }

        if (exam == null) return "Exam Does not exist"

        var answerSheets = exam.answerSheets

         answerSheets ?.let{
             if (it.find { answer: ExamAnswerSheetOutputModel ->
                     answer.model.toInt()  == model
                 } != null) {
                 return "Key already exist"
             }
        }

        return null
    }

    /**
     * Maps 0 to 4 onto A to E and every other value onto UNSPECIFIED; with two existing sheets, a
     * count of 2 gives C.
     */
    fun examModel (count: Int): CreateExamAnswerSheet.ModelEnum{
        return when (count) {
            0 -> CreateExamAnswerSheet.ModelEnum.A
            1 -> CreateExamAnswerSheet.ModelEnum.B
            2 -> CreateExamAnswerSheet.ModelEnum.C
            3 -> CreateExamAnswerSheet.ModelEnum.D
            4 -> CreateExamAnswerSheet.ModelEnum.E
            else -> {
                CreateExamAnswerSheet.ModelEnum.UNSPECIFIED
            }
        }
    }

    /**
     * Maps each sheet's model number to its key choices as numbers, in the order of the sheet's
     * keys; a repeated model keeps the last sheet, and a null exam or null sheet list gives null.
     */
    fun getModels(exam: ExamOutputModel?): Map<Int, List<Int>>? {
        return exam?.answerSheets?.associate {
            Pair(
                it.model.toInt(),
                it.answerKeys.map { answerKey -> answerKey.key.toInt() }
            )
        }
    }

    /**
     * 0 to 4 become A to E, -1 becomes NOANSWER, -2 becomes MULTIPLEANSWERS, and any other code,
     * such as 7, also becomes NOANSWER.
     */
    fun examAnswerKeyFromInt(int: Int):StudentAnswer.KeyEnum{

        return when (int) {
            0 -> StudentAnswer.KeyEnum.A
            1 -> StudentAnswer.KeyEnum.B
            2 -> StudentAnswer.KeyEnum.C
            3 -> StudentAnswer.KeyEnum.D
            4 -> StudentAnswer.KeyEnum.E
            -1 -> StudentAnswer.KeyEnum.NOANSWER
            -2 -> StudentAnswer.KeyEnum.MULTIPLEANSWERS
            else -> {
                StudentAnswer.KeyEnum.NOANSWER
            }
        }
    }

    /**
     * studentAnswers maps a 0-based question index to a choice code, e.g. {0 to 2, 1 to -2}
     * becomes answer 1 = C and answer 2 = MULTIPLEANSWERS; a null map gives null, and nothing is
     * sent to the server here.
     */
    fun processExam(
        examId: Long,
        studentAnswers: Map<Long, Long>?,
        studentId: String?,
        examVersion: Int
    ): CreateOrUpdateStudentAnswerSheetInputModel?{
        return studentAnswers?.let {stanswers ->

            val examStudentAnswer = stanswers.map{
                StudentAnswer().apply {
                    // Adding 1 turns the 0-based index into the 1-based id that the answer keys
                    // use.
                    this.id = (it.key + 1).toInt()
                    this.key = examAnswerKeyFromInt(it.value.toInt())
                }
            }

            val model = CreateOrUpdateStudentAnswerSheetInputModel().apply {
                this.examId = examId
                // The studentId argument is stored in goUniExamCode as it is.
                this.goUniExamCode = studentId
                this.studentAnswers = examStudentAnswer
                // The same 0 to 4 mapping as examModel, but on the enum of the input model class.
                this.model = when (examVersion) {
                    0 -> CreateOrUpdateStudentAnswerSheetInputModel.ModelEnum.A
                    1 -> CreateOrUpdateStudentAnswerSheetInputModel.ModelEnum.B
                    2 -> CreateOrUpdateStudentAnswerSheetInputModel.ModelEnum.C
                    3 -> CreateOrUpdateStudentAnswerSheetInputModel.ModelEnum.D
                    4 -> CreateOrUpdateStudentAnswerSheetInputModel.ModelEnum.E
                    else -> {
                        CreateOrUpdateStudentAnswerSheetInputModel.ModelEnum.UNSPECIFIED

                    }
                }
                // Must stay the last step of the apply block, because getScore reads examId,
                // studentAnswers and model from this object, and all three are set above.
                this.mark = getScore(this)
            }
            Log.d("popop", model.toString())
            model
        }
    }

    /**
     * Counts the answers whose choice has the same enum name as the cached key for the same
     * question id, then multiplies by markOfEachQuestion, or by 1.0 when that is null; e.g. 3
     * matches at 2.5 each gives 7.5.
     */
    fun getScore(model: CreateOrUpdateStudentAnswerSheetInputModel): Double {
        val exam = courseExams?.find { it.id == model.examId }
        // The enums belong to different model classes, so they are matched by name
        val answerSheet = exam?.answerSheets?.find { it?.model?.name == model.model?.name }
        val answerKeys = answerSheet?.answerKeys?.associate { Pair(it.id, it.key) }

        var scoreCountOfEachQuestion: Int = 0

        model.studentAnswers.forEach {
            // Answer ids are Ints but the key map is keyed by the key's Long id, so the id is
            // widened before the lookup.
            val key = answerKeys?.get(it.id.toLong())
            if (key?.name == it.key?.name){
                scoreCountOfEachQuestion++
            }
        }
        return scoreCountOfEachQuestion * ((exam?.markOfEachQuestion) ?: 1.0)
    }

    /**
     * Null until prepareStudentNameList runs; keyed by the student's goUniExamId.
     */
    var studentNameList: Map<String, StudentExamInfo>? = null

    fun prepareStudentNameList(nameList: List<StudentExamInfo>) {
        // associateBy keeps the last entry when two students share a goUniExamId.
        studentNameList = nameList.associateBy { it.goUniExamId }
    }

    /**
     * Success only calls the handler: courseExams is not changed and no broadcast is sent, so the
     * new exams appear only after loadExams runs again.
     */
    fun createBulkExamsFromTemplate(model: CreateBulkExamsFromTemplateInputModel, handler: (String?) -> Unit){
        try {
            examApi.examCreateBulkFromTemplateAsync(model, object: ApiCallback<Void>{
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(e?.message) }
                }

                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {}

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain { handler(null) }
                }
            })
        } catch (e: Exception){
            handler(e.message)
        }
    }
}
