// Stub server: exam templates (create, copy by sharing code, edit, answer keys A to E), course exams made from them,
// their answer keys, the students with their exam ids, and the graded answer sheets the scanner saves.
package stubserver

import io.swagger.client.model.CopyExamTemplateInputModel
import io.swagger.client.model.CreateBulkExamsFromTemplateInputModel
import io.swagger.client.model.CreateExamAnswerSheet
import io.swagger.client.model.CreateExamTemplateAnswerSheet
import io.swagger.client.model.CreateExamTemplateInputModel
import io.swagger.client.model.CreateOrUpdateStudentAnswerSheetInputModel
import io.swagger.client.model.ExamAnswerKey
import io.swagger.client.model.ExamAnswerSheetOutputModel
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.ExamTemplateAnswerSheetOutputModel
import io.swagger.client.model.ExamTemplateOutputModel
import io.swagger.client.model.StudentAnswerSheetOutputModel
import io.swagger.client.model.StudentExamInfo
import io.swagger.client.model.UpdateExamAnswerSheet
import io.swagger.client.model.UpdateExamInputModel
import io.swagger.client.model.UpdateExamTemplateAnswerSheet
import io.swagger.client.model.UpdateExamTemplateInputModel

class ExamTemplate(val model: ExamTemplateOutputModel, val owner: User)
class CourseExam(val model: ExamOutputModel, val course: Course)

val examTemplates = mutableListOf<ExamTemplate>()
val courseExams = mutableListOf<CourseExam>()

/** Each student's exam id, the six digits written on an answer sheet, by user id. */
val examIds = HashMap<String, String>()

fun examId(student: User): String = examIds.getOrPut(student.id) {
    var code: String
    do code = (100000..999999).random().toString() while (code in examIds.values)
    code
}

fun copyKeys(keys: List<ExamAnswerKey>?): List<ExamAnswerKey> = (keys ?: emptyList()).map { ExamAnswerKey().id(it.id).key(it.key) }

/** Checks the numbers of a template or exam: at least one question, 2 to 5 choices, a positive mark. */
fun checkExam(title: String?, questions: Int?, choices: Int?, mark: Double?) {
    if (title.isNullOrBlank()) throw HttpError(400, "The title is required.")
    if (questions == null || questions < 1) throw HttpError(400, "The number of questions must be at least 1.")
    if (choices == null || choices !in 2..5) throw HttpError(400, "The number of choices must be 2 to 5.")
    if (mark == null || mark <= 0) throw HttpError(400, "The mark of each question must be above 0.")
}

/** A model A to E that no other sheet of the same exam uses. */
fun checkModel(model: String?, taken: List<String?>): String {
    if (model == null || model == "UNSPECIFIED") throw HttpError(400, "The model must be A to E.")
    if (model in taken) throw HttpError(400, "The exam already has a key of model $model.")
    return model
}

fun StubServer.myTemplate(me: User, id: Long?): ExamTemplate =
    examTemplates.firstOrNull { it.model.id == id && it.owner == me } ?: throw HttpError(404, "The exam template was not found.")

fun StubServer.myExam(me: User, id: Long?): CourseExam =
    courseExams.firstOrNull { it.model.id == id && it.course.owner == me } ?: throw HttpError(404, "The exam was not found.")

fun StubServer.newTemplate(owner: User, title: String, questions: Int, choices: Int, mark: Double, allowCopy: Boolean,
                           sheets: List<ExamTemplateAnswerSheetOutputModel> = emptyList()): ExamTemplate {
    var code: String
    do code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (examTemplates.any { it.model.code == code })
    val model = ExamTemplateOutputModel().id(nextId()).title(title).code(code).allowCopy(allowCopy).numberOfQuestions(questions)
        .numberOfChoices(choices).markOfEachQuestion(mark)
        .answerSheets(sheets.map { ExamTemplateAnswerSheetOutputModel().id(nextId()).model(it.model).answerKeys(copyKeys(it.answerKeys)) })
    return ExamTemplate(model, owner).also { examTemplates.add(it) }
}

fun StubServer.examRoutes() {
    route("GET", "/api/ExamTemplate/GetExams") { r -> examTemplates.filter { it.owner == r.me }.map { it.model } }
    route("POST", "/api/ExamTemplate/CreateExam") { r ->
        val m = r.body(CreateExamTemplateInputModel::class.java)
        checkExam(m.title, m.numberOfQuestions, m.numberOfChoices, m.markOfEachQuestion)
        newTemplate(r.me, m.title, m.numberOfQuestions, m.numberOfChoices, m.markOfEachQuestion, m.allowCopy == true).model
    }
    route("POST", "/api/ExamTemplate/CopyExam") { r ->
        val code = r.body(CopyExamTemplateInputModel::class.java).examCode?.trim()
        val t = examTemplates.firstOrNull { it.model.code.equals(code, true) && (it.model.allowCopy == true || it.owner == r.me) }?.model
            ?: throw HttpError(404, "No shared exam has the code $code.")
        newTemplate(r.me, t.title, t.numberOfQuestions, t.numberOfChoices, t.markOfEachQuestion, false, t.answerSheets).model
    }
    route("PUT", "/api/ExamTemplate/UpdateExam") { r ->
        val m = r.body(UpdateExamTemplateInputModel::class.java)
        checkExam(m.title, m.numberOfQuestions, m.numberOfChoices, m.markOfEachQuestion)
        myTemplate(r.me, m.examTemplateId).model.title(m.title).numberOfQuestions(m.numberOfQuestions).numberOfChoices(m.numberOfChoices)
            .markOfEachQuestion(m.markOfEachQuestion).allowCopy(m.allowCopy == true)
        null
    }
    route("DELETE", "/api/ExamTemplate/DeleteExam") { r -> examTemplates.remove(myTemplate(r.me, r.long("examTemplateId"))); null }
    route("POST", "/api/ExamTemplate/AddExamAnswerSheet") { r ->
        val m = r.body(CreateExamTemplateAnswerSheet::class.java)
        val t = myTemplate(r.me, m.examTemplateId).model
        val model = checkModel(m.model?.name, t.answerSheets.map { it.model?.name })
        ExamTemplateAnswerSheetOutputModel().id(nextId()).model(ExamTemplateAnswerSheetOutputModel.ModelEnum.valueOf(model))
            .answerKeys(copyKeys(m.answerKeys)).also { t.addAnswerSheetsItem(it) }
    }
    route("PUT", "/api/ExamTemplate/UpdateExamAnswerSheet") { r ->
        val m = r.body(UpdateExamTemplateAnswerSheet::class.java)
        val t = examTemplates.firstOrNull { t -> t.owner == r.me && t.model.answerSheets.any { it.id == m.examTemplateAnswerSheetId } }?.model
            ?: throw HttpError(404, "The answer key was not found.")
        val sheet = t.answerSheets.first { it.id == m.examTemplateAnswerSheetId }
        val model = checkModel(m.model?.name, t.answerSheets.filter { it != sheet }.map { it.model?.name })
        sheet.model(ExamTemplateAnswerSheetOutputModel.ModelEnum.valueOf(model)).answerKeys(copyKeys(m.answerKeys))
    }
    route("DELETE", "/api/ExamTemplate/DeleteExamAnswerSheet") { r ->
        val id = r.long("examAnswerSheetId")
        examTemplates.firstOrNull { t -> t.owner == r.me && t.model.answerSheets.removeIf { it.id == id } } ?: throw HttpError(404, "The answer key was not found.")
        null
    }
    route("POST", "/api/Exam/CreateBulkFromTemplate") { r ->
        val m = r.body(CreateBulkExamsFromTemplateInputModel::class.java)
        val t = myTemplate(r.me, m.examTemplateId).model
        m.courseIds.map { myCourse(r.me, it) }.forEach { c ->
            val exam = ExamOutputModel().id(nextId()).courseId(c.id).title(t.title).numberOfQuestions(t.numberOfQuestions)
                .numberOfChoices(t.numberOfChoices).markOfEachQuestion(t.markOfEachQuestion).answerSheets(t.answerSheets.map {
                    ExamAnswerSheetOutputModel().id(nextId()).model(ExamAnswerSheetOutputModel.ModelEnum.valueOf(it.model.name)).answerKeys(copyKeys(it.answerKeys))
                })
            courseExams.add(CourseExam(exam, c))
        }
        null
    }
    route("GET", "/api/Exam/GetExamsForCourse") { r -> myCourse(r.me, r.long("courseId")).let { c -> courseExams.filter { it.course == c }.map { it.model } } }
    route("PUT", "/api/Exam/UpdateExam") { r ->
        val m = r.body(UpdateExamInputModel::class.java)
        checkExam(m.title, m.numberOfQuestions, m.numberOfChoices, m.markOfEachQuestion)
        myExam(r.me, m.examId).model.title(m.title).numberOfQuestions(m.numberOfQuestions).numberOfChoices(m.numberOfChoices)
            .markOfEachQuestion(m.markOfEachQuestion)
        null
    }
    route("DELETE", "/api/Exam/DeleteExam") { r -> courseExams.remove(myExam(r.me, r.long("examId"))); null }
    route("POST", "/api/Exam/AddExamAnswerSheet") { r ->
        val m = r.body(CreateExamAnswerSheet::class.java)
        val e = myExam(r.me, m.examId).model
        val model = checkModel(m.model?.name, e.answerSheets.map { it.model?.name })
        ExamAnswerSheetOutputModel().id(nextId()).model(ExamAnswerSheetOutputModel.ModelEnum.valueOf(model))
            .answerKeys(copyKeys(m.answerKeys)).also { e.addAnswerSheetsItem(it) }
    }
    route("PUT", "/api/Exam/UpdateExamAnswerSheet") { r ->
        val m = r.body(UpdateExamAnswerSheet::class.java)
        val e = courseExams.firstOrNull { e -> e.course.owner == r.me && e.model.answerSheets.any { it.id == m.examAnswerSheetId } }?.model
            ?: throw HttpError(404, "The answer key was not found.")
        val sheet = e.answerSheets.first { it.id == m.examAnswerSheetId }
        val model = checkModel(m.model?.name, e.answerSheets.filter { it != sheet }.map { it.model?.name })
        sheet.model(ExamAnswerSheetOutputModel.ModelEnum.valueOf(model)).answerKeys(copyKeys(m.answerKeys))
    }
    route("DELETE", "/api/Exam/DeleteExamAnswerSheet") { r ->
        val id = r.long("examAnswerSheetId")
        courseExams.firstOrNull { e -> e.course.owner == r.me && e.model.answerSheets.removeIf { it.id == id } } ?: throw HttpError(404, "The answer key was not found.")
        null
    }
    route("GET", "/api/Exam/GetStudentsNameList") { r ->
        myExam(r.me, r.long("examId")).course.students.map {
            StudentExamInfo().studentId(it.numId).name(it.name).universityId(it.universityId).goUniExamId(examId(it))
        }
    }
    route("POST", "/api/Exam/AddOrUpdateStudentAnswerSheet") { r ->
        val m = r.body(CreateOrUpdateStudentAnswerSheetInputModel::class.java)
        val e = myExam(r.me, m.examId)
        val student = e.course.students.firstOrNull { examId(it) == m.goUniExamCode }
            ?: throw HttpError(400, "No student of this course has the exam id ${m.goUniExamCode}.")
        val sheets = e.model.studentAnswerSheets
        val old = sheets.firstOrNull { it.studentId == student.numId }
        val sheet = StudentAnswerSheetOutputModel().id(old?.id ?: nextId()).examId(e.model.id).studentId(student.numId).mark(m.mark)
            .model(m.model?.let { StudentAnswerSheetOutputModel.ModelEnum.valueOf(it.name) })
        sheets.remove(old)
        sheets.add(sheet)
        sheet
    }
    route("DELETE", "/api/Exam/DeleteStudentAnswerSheet") { r ->
        val id = r.long("studentAnswerSheetId")
        courseExams.firstOrNull { e -> e.course.owner == r.me && e.model.studentAnswerSheets.removeIf { it.id == id } } ?: throw HttpError(404, "The answer sheet was not found.")
        null
    }
}
