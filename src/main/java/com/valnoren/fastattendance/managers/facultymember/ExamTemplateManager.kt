/*
 * Keeps a cached list of exam templates fetched from the server through the generated
 * ExamTemplateApi. It wraps each create, copy, update and delete call in a callback that gives the
 * caller's handler an error message, or null on success. After a successful call the code either
 * patches the cache in place (create, copy, template delete, answer-sheet add) or reloads the
 * whole list through loadExamTemplates (template update, sheet delete, sheet update), and then
 * sends a local broadcast. Callback results and cache edits are posted to the main thread through
 * runOnMain. The remaining helpers read the cache synchronously to build blank answer keys, check
 * and list answer-sheet models, and turn a scanned answer map into a student answer sheet with its
 * mark, so they find templates only after a load has succeeded.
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
import io.swagger.client.api.ExamTemplateApi
import io.swagger.client.model.CopyExamTemplateInputModel
import io.swagger.client.model.CreateExamTemplateAnswerSheet
import io.swagger.client.model.CreateExamTemplateInputModel
import io.swagger.client.model.CreateOrUpdateStudentAnswerSheetInputModel
import io.swagger.client.model.ExamAnswerKey
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.ExamTemplateAnswerSheetOutputModel
import io.swagger.client.model.ExamTemplateOutputModel
import io.swagger.client.model.StudentAnswer
import io.swagger.client.model.UpdateExamTemplateAnswerSheet
import io.swagger.client.model.UpdateExamTemplateInputModel
import dorlatro.toInt

class ExamTemplateManager private constructor(context: Context) {
    /**
     * The constructor reference is handed to SingletonHolder, which is the only route to an
     * instance because the constructor is private.
     */
    companion object: SingletonHolder<ExamTemplateManager, Context>(::ExamTemplateManager)

    /**
     * LocalBroadcastManager needs this context, and every broadcasting path asserts it with !!, so
     * setting it to null makes those paths throw once a request succeeds.
     */
    var mContext: Context? = context

    /**
     * Null until the first successful load. Before then, every lookup finds nothing and the ?.add
     * and ?.removeIf calls are skipped, so created or copied templates are not kept locally.
     */
    var examTemplates: ArrayList<ExamTemplateOutputModel>? = null
    var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Handlers and cache edits go through this one main-looper Handler, so they run on the main
     * thread in the order they were posted.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post(handler)
    }

    val examTemplateApi = ExamTemplateApi()
    /**
     * Receivers must register for these exact action strings: the first for changes to templates,
     * the second for changes to answer sheets.
     */
    val examTemplateUpdatedNotification = "exam-template-updated"
    val examTemplateAnswerSheetUpdatedNotification = "exam-template-answer-sheet-updated"

    /**
     * Replaces the whole cache with the server's list and then reports null. A failure leaves the
     * cache untouched and passes on the exception's message. If that message is null, the handler
     * cannot tell the failure from success. The update and sheet methods reuse this as their
     * refresh step.
     */
    fun loadExamTemplates(handler: (msg: String?) -> Unit) {
        try {
            examTemplateApi.examTemplateGetExamsAsync(object : ApiCallback<List<ExamTemplateOutputModel>> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(
                    result: List<ExamTemplateOutputModel>?,
                    statusCode: Int,
                    responseHeaders: Map<String, List<String>>?
                ) {
                    // The list is swapped here in the callback before the handler is posted, so
                    // the handler already sees the new list. A null result becomes an empty list,
                    // not a null cache.
                    examTemplates = ArrayList(result.orEmpty())
                    runOnMain {
                        handler(null)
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
            })
        } catch (ex: Exception) {
            // An exception thrown while starting the request reaches the handler at once on the
            // caller's thread, not through runOnMain. The other methods' catch blocks behave the
            // same way.
            handler(ex.message)
        }
    }

    /**
     * On success the template returned by the server is appended to the cache, and the list is not
     * reloaded.
     */
    fun createExam(model: CreateExamTemplateInputModel, handler: (msg: String?) -> Unit) {
        try {
            examTemplateApi.examTemplateCreateExamAsync(
                model,
                object : ApiCallback<ExamTemplateOutputModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: ExamTemplateOutputModel?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // A null result leaves the cache as it is, but the broadcast and the
                        // success handler still follow. The cache is edited on the main thread, as
                        // lists show it.
                        runOnMain {
                            result?.let {
                                examTemplates?.add(it)
                            }
                        }
                        val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
                        localBroadcastManager.sendBroadcast(Intent(examTemplateUpdatedNotification))
                        runOnMain {
                            handler(null)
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
                    ) {}
                })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * Deletes on the server, then drops every cached template with that id. An id that is not in
     * the cache changes nothing locally, but the broadcast and the success report still follow.
     */
    fun deleteExamTemplate(examTemplateId: Long, handler: (msg: String?) -> Unit) {
        try {
            examTemplateApi.examTemplateDeleteExamAsync(
                examTemplateId,
                object : ApiCallback<Void> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: Void?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // Only the local copy is pruned here, on the main thread as lists show it;
                        // the list is not fetched again from the server.
                        runOnMain {
                            examTemplates?.removeIf {
                                it.id == examTemplateId
                            }
                        }
                        val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
                        localBroadcastManager.sendBroadcast(Intent(examTemplateUpdatedNotification))
                        runOnMain {
                            handler(null)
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
                    ) {}
                })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * The input model is not merged into the cache. After the server accepts it, the whole list is
     * reloaded and the reload's result is handed to the handler.
     */
    fun updateExamTemplate(model: UpdateExamTemplateInputModel, handler: (msg: String?) -> Unit) {
        try {
            examTemplateApi.examTemplateUpdateExamAsync(
                model,
                object : ApiCallback<Void> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: Void?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // The handler and then the broadcast run inside the reload callback, on
                        // the main thread. The broadcast is therefore sent even when the reload
                        // failed and the handler received an error.
                        loadExamTemplates {
                            handler(it)
                            val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
                            localBroadcastManager.sendBroadcast(Intent(examTemplateUpdatedNotification))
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
                    ) {}
                })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * The template is looked up before the request, so the new sheet is added to the object found
     * at call time. If no template was found, the sheet exists only on the server until a reload.
     */
    fun createAnswerSheet(model: CreateExamTemplateAnswerSheet, handler: (msg: String?) -> Unit) {
        val examTemplate = examTemplates?.find {
            it.id == model.examTemplateId
        }
        try {
            examTemplateApi.examTemplateAddExamAnswerSheetAsync(
                model,
                object : ApiCallback<ExamTemplateAnswerSheetOutputModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: ExamTemplateAnswerSheetOutputModel?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // This handler post comes before the cache add below, so it runs first,
                        // and the new sheet is not yet in answerSheets when the handler runs.
                        runOnMain {
                            handler(null)
                        }
                        // A null result skips both the cache add and the broadcast, even though
                        // the handler has already been told of success.
                        result?.let {
                            // Edited on the main thread, as lists show it.
                            runOnMain { examTemplate?.answerSheets?.add(it) }
                            val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
                            localBroadcastManager.sendBroadcast(Intent(
                                examTemplateAnswerSheetUpdatedNotification
                            ))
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
                    ) {}
                })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * The cache is not pruned by sheet id here. All templates are reloaded instead, which brings
     * in the server's current answer sheets.
     */
    fun deleteSheet(examAnswerSheetId: Long, handler: (msg: String?) -> Unit) {
        try {
            examTemplateApi.examTemplateDeleteExamAnswerSheetAsync(
                examAnswerSheetId,
                object : ApiCallback<Void> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: Void?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // As in updateExamTemplate, the answer-sheet broadcast follows the handler
                        // even after a failed reload.
                        loadExamTemplates {
                            handler(it)
                            val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
                            localBroadcastManager.sendBroadcast(Intent(
                                examTemplateAnswerSheetUpdatedNotification
                            ))
                        }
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
                })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * The returned sheet is ignored, and the cache is refreshed through a full reload instead.
     */
    fun updateAnswerSheet(model: UpdateExamTemplateAnswerSheet, handler: (msg: String?) -> Unit) {
        try {
            examTemplateApi.examTemplateUpdateExamAnswerSheetAsync(
                model,
                object : ApiCallback<ExamTemplateAnswerSheetOutputModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: ExamTemplateAnswerSheetOutputModel?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        loadExamTemplates {
                            handler(it)
                            val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
                            localBroadcastManager.sendBroadcast(Intent(
                                examTemplateAnswerSheetUpdatedNotification
                            ))
                        }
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
                })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * The copy made by the server is appended to the cache as in createExam. The add is posted
     * before the handler, so the handler already sees the copy in the list.
     */
    fun copyExamTemplate(model: CopyExamTemplateInputModel, handler: (msg: String?) -> Unit) {
        try {
            examTemplateApi.examTemplateCopyExamAsync(
                model,
                object : ApiCallback<ExamTemplateOutputModel> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        runOnMain {
                            handler(e?.message)
                        }
                    }

                    override fun onSuccess(
                        result: ExamTemplateOutputModel?,
                        statusCode: Int,
                        responseHeaders: Map<String, List<String>>?
                    ) {
                        // Unlike createExam, no broadcast is sent when the result is null. The cache
                        // is edited on the main thread, as lists show it.
                        result?.let {
                            runOnMain { examTemplates?.add(it) }
                            val localBroadcastManager = LocalBroadcastManager.getInstance(mContext!!)
                            localBroadcastManager.sendBroadcast(Intent(
                                examTemplateUpdatedNotification
                            ))
                        }
                        runOnMain {
                            handler(null)
                        }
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
                })
        } catch (ex: Exception) {
            handler(ex.message)
        }
    }

    /**
     * Maps a zero-based count or version to a sheet model: 0 gives A up to 4 giving E. Any other
     * value, such as 5 or -1, gives UNSPECIFIED.
     */
    fun examModel(count: Int): CreateExamTemplateAnswerSheet.ModelEnum {
        return when (count) {
            0 -> CreateExamTemplateAnswerSheet.ModelEnum.A
            1 -> CreateExamTemplateAnswerSheet.ModelEnum.B
            2 -> CreateExamTemplateAnswerSheet.ModelEnum.C
            3 -> CreateExamTemplateAnswerSheet.ModelEnum.D
            4 -> CreateExamTemplateAnswerSheet.ModelEnum.E
            else -> CreateExamTemplateAnswerSheet.ModelEnum.UNSPECIFIED
        }
    }

    /**
     * Builds a blank key for a new answer sheet without sending it: one entry per question, ids
     * starting at 1, every key preset to A. Returns null once the template has five or more
     * sheets. Example: a template with 3 questions and 2 sheets gives keys 1, 2 and 3, all A.
     */
    fun newAnswerKey(examId: Long): CreateExamTemplateAnswerSheet? {
        val model = examTemplates?.find {
            it.id == examId
        }
        // A template that is not cached, or that has no sheet list, counts as having 0 sheets.
        val sheetCount = model?.answerSheets?.count() ?: 0
        if (sheetCount < 5) {
            val answerKeys = ArrayList<ExamAnswerKey>()
            // An unknown template falls back to one question, so one key is still built. A
            // template with 0 questions gives the empty range 1..0 and no keys.
            for (i in 1..(model?.numberOfQuestions ?: 1)) {
                val key = ExamAnswerKey()
                key.id = i.toLong()
                key.key = ExamAnswerKey.KeyEnum.A
                answerKeys.add(key)
            }
            val answerSheet = CreateExamTemplateAnswerSheet()
            answerSheet.examTemplateId = examId
            // The model is set to A here whatever sheetCount is; examModel is not consulted.
            answerSheet.model = CreateExamTemplateAnswerSheet.ModelEnum.A
            answerSheet.answerKeys = answerKeys
            return answerSheet
        }
        return null
    }

    /**
     * Returns an error message when the template is not cached, or when it already has a sheet
     * whose model converts through toInt to the given number. Returns null when that model is
     * still free.
     */
    fun checkValidModel(examId: Long, model: Int): String? {
        val examTemplate = examTemplates?.find { it.id == examId } ?: return "Exam Does not exist"
        val ansSheet = examTemplate.answerSheets?.find { it.model.toInt() == model }
        return if (ansSheet != null) {
            "Key already exist"
        } else {
            null
        }
    }

    /**
     * Maps each sheet's model number to its answer keys as numbers, keeping sheet order because a
     * LinkedHashMap is used. Returns null for an uncached template or one with no sheet list, and
     * an empty map for one with no sheets. If two sheets share a model, only the later one is
     * kept.
     */
    fun getModels(examTemplateId: Long): Map<Int, List<Int>>? {
        val examTemplate = examTemplates?.find {
            it.id == examTemplateId
        }
        val ansSheets = examTemplate?.answerSheets ?: return null
        val map = LinkedHashMap<Int, List<Int>>()
        for (sheet in ansSheets) {
            val model = sheet.model.toInt()
            val keys = sheet.answerKeys.map { it.key.toInt() }
            map[model] = keys
        }
        return map
    }

    /**
     * Turns a scanned choice code into a student answer: 0 to 4 become A to E, -1 means no answer
     * and -2 means multiple answers. Any other code, for example 7, is also treated as no answer.
     */
    fun examAnswerKeyFromInt(n: Int): StudentAnswer.KeyEnum {
        when (n) {
            0 -> return  StudentAnswer.KeyEnum.A
            1 -> return StudentAnswer.KeyEnum.B
            2 -> return StudentAnswer.KeyEnum.C
            3 -> return StudentAnswer.KeyEnum.D
            4 -> return StudentAnswer.KeyEnum.E
            -1 -> return StudentAnswer.KeyEnum.NOANSWER
            -2 -> return StudentAnswer.KeyEnum.MULTIPLEANSWERS
            else -> return StudentAnswer.KeyEnum.NOANSWER
        }
    }

    /**
     * Converts scanned results into a sheet that can be sent, where each map entry is a zero-based
     * question index paired with a choice code. Returns null when the map is null. Example: {0 to
     * 2, 4 to -1} with version 1 gives answer 1 = C and answer 5 = no answer under model B, with
     * the mark computed by getScore.
     */
    fun processExam(examId: Long, studentAnswers: Map<Long, Long>?, studentId: String?, examVersion: Int): CreateOrUpdateStudentAnswerSheetInputModel? {
        if (studentAnswers == null) {
            return null
        }
        val answers = ArrayList<StudentAnswer>()
        for (pair in studentAnswers) {
            val answer = StudentAnswer()
            // Scanned question indices are zero-based, answer key ids start at 1
            answer.id = (pair.key + 1).toInt()
            answer.key = examAnswerKeyFromInt(pair.value.toInt())
            answers.add(answer)
        }
        val model = CreateOrUpdateStudentAnswerSheetInputModel()
        model.examId = examId
        model.goUniExamCode = studentId
        model.studentAnswers = answers
        // examVersion picks model A-E as examModel numbers them, or UNSPECIFIED outside 0-4.
        model.model = CreateOrUpdateStudentAnswerSheetInputModel.ModelEnum.valueOf(examModel(examVersion).name)
        // This must run after studentAnswers and model are set, because getScore reads both.
        model.mark = getScore(model)
        return model
    }

    /**
     * Counts the answers that match the key of the template's sheet with the same model name, then
     * multiplies the count by the template's mark per question, or by 1.0 if that mark is missing.
     * Example: 3 matches with markOfEachQuestion 2.0 give 6.0.
     */
    fun getScore(model: CreateOrUpdateStudentAnswerSheetInputModel): Double {
        val examTemplate = examTemplates?.find { it.id == model.examId }
        val keys = examTemplate?.
            answerSheets?.find { it.model?.name == model.model?.name }
            ?.answerKeys?.map { it.id to it.key }?.toMap()
        var score = 0
        for (answer in model.studentAnswers) {
            // Answer ids are converted to Long to match the ids in the key map. With no cached
            // template or matching sheet, keys is null and every lookup yields null, so an answer
            // with a non-null key scores nothing.
            val key = keys?.get(answer.id.toLong())
            // The key and answer enums are separate types, so they are compared by name.
            if (key?.name == answer.key?.name) {
                score += 1
            }
        }
        return score * (examTemplate?.markOfEachQuestion ?: 1.0)
    }

    /**
     * Copies the template's id, question count, choice count and mark per question into a new exam
     * object. An uncached id still returns an object, with all four fields null.
     */
    fun getExamModel(examTemplateId: Long): ExamOutputModel {
        val examTemplate = examTemplates?.find { it.id == examTemplateId }
        val exam = ExamOutputModel()
        exam.id = examTemplate?.id
        exam.numberOfQuestions = examTemplate?.numberOfQuestions
        exam.numberOfChoices = examTemplate?.numberOfChoices
        exam.markOfEachQuestion = examTemplate?.markOfEachQuestion
        return exam
    }

    var scanningExam: ExamOutputModel? = null
}
