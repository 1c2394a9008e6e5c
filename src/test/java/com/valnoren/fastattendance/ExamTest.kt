/*
 * Robolectric tests for a faculty member's exam features: exam templates and their answer keys,
 * exams on courses, and grading answer sheets in SheetScannerActivity. Templates and course exams
 * are seeded straight into the stubserver lists examTemplates and courseExams. Keys are written as
 * letter strings, which keys() and keyLetters() turn into ExamAnswerKey lists and back. Scanner
 * tests paint a synthetic NV21 frame with sheet() on a W by H grid and push it through
 * CameraView's frame dispatch by reflection. They then read the result card. Since server replies
 * arrive asynchronously, most checks poll with waitUntil or waitWithClock rather than asserting at
 * once.
 */
package com.valnoren.fastattendance

import android.content.ClipboardManager
import android.content.Context
import android.graphics.ImageFormat
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.engine.offset.Angles
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.size.Size
import com.valnoren.fastattendance.facultymember.exam.ExamMenuFragment
import com.valnoren.fastattendance.facultymember.exam.SheetScannerActivity
import com.valnoren.fastattendance.facultymember.exam.WebViewFragment
import com.valnoren.fastattendance.facultymember.exam.course.ExamAnswerSheetKeysFragment
import com.valnoren.fastattendance.facultymember.exam.course.ExamAnswerSheetsFragment
import com.valnoren.fastattendance.facultymember.exam.course.ExamDetailFragment
import com.valnoren.fastattendance.facultymember.exam.course.ExamListFragment
import com.valnoren.fastattendance.facultymember.exam.course.ExamStudentsFragment
import com.valnoren.fastattendance.facultymember.exam.templates.CreateExamTemplateAnswerSheetFragment
import com.valnoren.fastattendance.facultymember.exam.templates.CreateExamTemplateFragment
import com.valnoren.fastattendance.facultymember.exam.templates.EditExamTemplateAnswerSheetFragment
import com.valnoren.fastattendance.facultymember.exam.templates.ExamTemplateDetailFragment
import com.valnoren.fastattendance.facultymember.exam.templates.ExamTemplateKeysFragment
import com.valnoren.fastattendance.facultymember.exam.templates.ExamTemplateListFragment
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import io.swagger.client.model.ExamAnswerKey
import io.swagger.client.model.ExamAnswerSheetOutputModel
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.ExamTemplateAnswerSheetOutputModel
import io.swagger.client.model.StudentAnswerSheetOutputModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stubserver.Course
import stubserver.CourseExam
import stubserver.ExamTemplate
import stubserver.User
import stubserver.courseExams
import stubserver.examId
import stubserver.examTemplates
import stubserver.newTemplate
import java.io.File

class ExamTest : ClassroomTest() {

    /** Answer keys from letters, question ids from 1: "AC" is 1=A, 2=C. */
    private fun keys(letters: String) = letters.mapIndexed { i, c -> ExamAnswerKey().id(i + 1L).key(ExamAnswerKey.KeyEnum.valueOf(c.toString())) }

    /**
     * Sorts by id before joining, so the string follows question order whatever order the keys are
     * held in. For example, keys("ACE") maps back to "ACE".
     */
    private fun keyLetters(keys: List<ExamAnswerKey>) = keys.sortedBy { it.id }.joinToString("") { it.key.toString() }

    /**
     * The number of questions is the length of the first sheet's letter string, or 3 when there
     * are no sheets. Each map entry becomes a sheet whose model is the entry's key. For example,
     * "A" to "ABCD" gives model A with four keys.
     */
    private fun template(owner: User, title: String, sheets: Map<String, String> = emptyMap(), mark: Double = 1.0, shared: Boolean = false): ExamTemplate =
        server.newTemplate(owner, title, sheets.values.firstOrNull()?.length ?: 3, 5, mark, shared, sheets.map { (model, letters) ->
            ExamTemplateAnswerSheetOutputModel().model(ExamTemplateAnswerSheetOutputModel.ModelEnum.valueOf(model)).answerKeys(keys(letters))
        })

    /**
     * Builds an exam with fresh server ids for itself and for each sheet, with five choices, and
     * appends it to courseExams.
     */
    private fun courseExam(course: Course, title: String, questions: Int, mark: Double, sheets: Map<String, String> = emptyMap()) =
        CourseExam(ExamOutputModel().id(server.nextId()).courseId(course.id).title(title).numberOfQuestions(questions).numberOfChoices(5)
            .markOfEachQuestion(mark).answerSheets(sheets.map { (model, letters) ->
                ExamAnswerSheetOutputModel().id(server.nextId()).model(ExamAnswerSheetOutputModel.ModelEnum.valueOf(model)).answerKeys(keys(letters))
            }), course).also { courseExams.add(it) }

    private fun openTemplates() {
        click(R.id.booksImageView)
        waitForScreen<ExamMenuFragment>()
        click(R.id.examTemplatesButton)
        waitForScreen<ExamTemplateListFragment>()
    }

    private fun openCourseExams(course: String) {
        openCourse(R.id.booksImageView, R.id.courseExamsButton, course)
        waitForScreen<ExamListFragment>()
    }

    /**
     * Clicks one choice radio in an answer-key row and idles, so the change is applied before the
     * next action.
     */
    private fun choose(row: View, button: Int) {
        row.findViewById<RadioButton>(button).performClick()
        idle()
    }

    /** An NV21 camera frame of an answer sheet filled in as the README's "Answer sheet" describes; '-' leaves a question blank. */
    private fun sheet(examId: String?, version: Int?, answers: String): ByteArray {
        // The first W*H bytes (the Y plane) are -1, that is 0xFF or white. The interleaved chroma
        // half is -128, that is 0x80 or neutral. The result is a blank white page.
        val frame = ByteArray(W * H * 3 / 2) { if (it < W * H) -1 else -128 }
        // Blackens one cell of a 29-row by 11-column grid, keeping a 2-pixel white margin inside
        // it. With W=660 and H=580 a cell is 60 by 20 pixels, so cell (0,0) fills x 2..57 and y
        // 2..17.
        fun fill(row: Int, col: Int) {
            for (y in row * H / 29 + 2 until (row + 1) * H / 29 - 2) for (x in col * W / 11 + 2 until (col + 1) * W / 11 - 2) frame[y * W + x] = 0
        }
        // The column-0 cells of rows 0 and 28 are filled only when there is an exam id. The digit
        // at position i fills row 1+i at column 1+digit, so "123456" marks column 2 in row 1.
        if (examId != null) {
            fill(0, 0); fill(28, 0)
            examId.forEachIndexed { i, d -> fill(1 + i, 1 + (d - '0')) }
        }
        // Version v fills row 7 at column 1+v. Question q (counted from 0) fills row 8+q at the
        // letter's column, from column 1 for A to column 5 for E.
        version?.let { fill(7, 1 + it) }
        answers.forEachIndexed { q, c -> if (c != '-') fill(8 + q, 1 + (c - 'A')) }
        return frame
    }

    /** Hands [nv21] to the scanner's frame processors the way CameraView hands over a preview frame. */
    private fun scan(scanner: SheetScannerActivity, nv21: ByteArray) {
        // A one-buffer frame manager is set up for NV21 at W by H, so getFrame can wrap the byte
        // array in a Frame.
        val frames = ByteBufferFrameManager(1, null).apply { setUp(ImageFormat.NV21, Size(W, H), Angles()) }
        // CameraView keeps its callbacks in a private field. Both that field and the dispatchFrame
        // method are reached by reflection, and the frame goes in with time 0.
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(scanner.findViewById(R.id.cameraView))
        callbacks.javaClass.getMethod("dispatchFrame", Frame::class.java).apply { isAccessible = true }.invoke(callbacks, frames.getFrame(nv21, 0L))
    }

    private fun startScanner(): SheetScannerActivity {
        click(R.id.scanButton)
        // Robolectric does not launch the started activity, so the scanner is built by hand from
        // the intent the click started.
        return Robolectric.buildActivity(SheetScannerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    }

    @Test
    fun templatesAreCreatedCopiedByCodeEditedSharedAndDeleted() {
        val fm = newFacultyMember()
        // A shared template owned by someone else, whose code fm copies later on.
        val shared = template(newFacultyMember(), "Midterm", mapOf("A" to "ABCD"), shared = true)
        signIn(fm)
        openTemplates()

        click(R.id.addButton)
        waitForScreen<CreateExamTemplateFragment>()
        type(R.id.examTitleEditText, "Quiz 1")
        // A number that does not parse is refused with a message instead of closing the app.
        type(R.id.numberOfQuestionsEditText, "")
        click(R.id.createExamButton)
        // The refusal comes back as a "Bad Request" dialog, so the test waits for it rather than
        // asserting at once.
        waitUntil("refused") { dialogText().contains("Bad Request") }
        ShadowDialog.getLatestDialog().dismiss()
        type(R.id.numberOfQuestionsEditText, "10")
        click(R.id.createExamButton)
        waitWithClock("listed") { current() is ExamTemplateListFragment && rowTexts(R.id.examTemplatesRecyclerView) == listOf("Quiz 1") }

        click(R.id.addButton)
        type(R.id.sharingCodeEditText, shared.model.code)
        click(R.id.createExamFromCodeButton)
        waitWithClock("copy listed") { current() is ExamTemplateListFragment && rowTexts(R.id.examTemplatesRecyclerView).size == 2 }
        // The copy is fm's newest template and must carry the shared template's keys, ABCD.
        val copy = examTemplates.last { it.owner == fm }.model
        assertEquals("ABCD", keyLetters(copy.answerSheets.single().answerKeys))

        row(R.id.examTemplatesRecyclerView, "Quiz 1").performClick()
        waitForScreen<ExamTemplateDetailFragment>()
        // Quiz 1 was created first, so it is fm's first template.
        val quiz = examTemplates.first { it.owner == fm }.model
        assertEquals(quiz.code, view<TextView>(R.id.sharingCodeTextView).text.toString())
        // Tapping the sharing code copies it to the clipboard.
        click(R.id.sharingCodeTextView)
        assertEquals(quiz.code, (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        // A number that does not parse is refused here too.
        type(R.id.numberOfQuestionsEditText, "ten")
        click(R.id.updateExamButton)
        waitUntil("refused") { dialogText().contains("Bad Request") }
        ShadowDialog.getLatestDialog().dismiss()
        type(R.id.numberOfQuestionsEditText, "10")
        type(R.id.examTitleEditText, "Quiz One")
        type(R.id.marksForEachQuestionEditText, "2.5")
        // The switch is what sends the update. The wait checks that the title and mark typed
        // before it were sent along with it.
        view<Switch>(R.id.allowExamSharingSwitch).performClick()
        waitUntil("shared") { quiz.allowCopy == true && quiz.title == "Quiz One" && quiz.markOfEachQuestion == 2.5 }
        settle()
        click(R.id.backBarButton)

        waitUntil("renamed") { rowTexts(R.id.examTemplatesRecyclerView).contains("Quiz One") }
        // Midterm here is fm's copy of the shared template. Deleting it must leave only Quiz One,
        // both on screen and on the server.
        row(R.id.examTemplatesRecyclerView, "Midterm").performLongClick()
        press()
        waitUntil("deleted") { rowTexts(R.id.examTemplatesRecyclerView) == listOf("Quiz One") }
        assertEquals(listOf("Quiz One"), examTemplates.filter { it.owner == fm }.map { it.model.title })
    }

    @Test
    fun aTemplatesAnswerKeysAreCreatedEditedAndDeleted() {
        val fm = newFacultyMember()
        // One sheet, model A with keys AAA, so the template has three questions.
        val t = template(fm, "Quiz", mapOf("A" to "AAA")).model
        signIn(fm)
        openTemplates()
        waitUntil("templates") { rowTexts(R.id.examTemplatesRecyclerView).size == 1 }
        row(R.id.examTemplatesRecyclerView, "Quiz").performClick()
        click(R.id.keysButton)
        waitForScreen<ExamTemplateKeysFragment>()
        assertEquals(listOf("A"), rowTexts(R.id.examTemplateKeysRecyclerView))

        click(R.id.addButton)
        waitForScreen<CreateExamTemplateAnswerSheetFragment>()
        // The model radio picks B, and row 1 (question 2) is set to C. The untouched questions
        // keep A, giving ACA.
        view<RadioButton>(R.id.bRadioButton).performClick()
        choose(rows(R.id.examTemplateAnswerKeysRecyclerView)[1], R.id.cRadioButton)
        click(R.id.addButton)
        waitWithClock("listed") { current() is ExamTemplateKeysFragment && rowTexts(R.id.examTemplateKeysRecyclerView) == listOf("A", "B") }
        assertEquals("ACA", keyLetters(t.answerSheets[1].answerKeys))

        row(R.id.examTemplateKeysRecyclerView, "B").performClick()
        waitForScreen<EditExamTemplateAnswerSheetFragment>()
        // Row 2 is question 3, changed to E, so ACA becomes ACE.
        choose(rows(R.id.examTemplateAnswerKeysRecyclerView)[2], R.id.eRadioButton)
        click(R.id.addButton)
        waitUntil("edited") { keyLetters(t.answerSheets[1].answerKeys) == "ACE" }
        click(R.id.backBarButton)

        row(R.id.examTemplateKeysRecyclerView, "A").performLongClick()
        press()
        waitUntil("deleted") { rowTexts(R.id.examTemplateKeysRecyclerView) == listOf("B") }
        assertEquals(listOf("B"), t.answerSheets.map { it.model.toString() })
    }

    @Test
    fun aKeyOfAModelTheTemplateHasOrASixthKeyIsRefused() {
        val fm = newFacultyMember()
        template(fm, "Quiz", mapOf("A" to "AB"))
        val full = template(fm, "Full", "ABCDE".associate { it.toString() to "AB" }).model
        signIn(fm)
        openTemplates()
        waitUntil("templates") { rowTexts(R.id.examTemplatesRecyclerView).size == 2 }

        row(R.id.examTemplatesRecyclerView, "Quiz").performClick()
        click(R.id.keysButton)
        click(R.id.addButton)
        waitForScreen<CreateExamTemplateAnswerSheetFragment>()
        click(R.id.addButton)
        assertTrue(dialogText().contains(activity.getString(R.string.the_exam_model_exists)))
        ShadowDialog.getLatestDialog().dismiss()
        // Three backs return from the form to the template list.
        repeat(3) { click(R.id.backBarButton) }

        row(R.id.examTemplatesRecyclerView, "Full").performClick()
        click(R.id.keysButton)
        click(R.id.addButton)
        waitForScreen<CreateExamTemplateAnswerSheetFragment>()
        click(R.id.addButton)
        assertTrue(dialogText().contains(activity.getString(R.string.the_exam_model_exists)))
        // The refusal happens in the app: Full still has five sheets, and no AddExamAnswerSheet
        // request reached the server.
        assertEquals(5, full.answerSheets.size)
        assertTrue(server.requests.none { it.contains("AddExamAnswerSheet") })
    }

    @Test
    fun aTemplateSentToCoursesBecomesAnExamOfEach() {
        // Chemistry is never chosen, so exactly two exams must appear, one on Algebra and one on
        // Physics. Each copies the title, the mark and both sheets' keys.
        val fm = newFacultyMember()
        val algebra = server.newCourse(fm) { it.title("Algebra") }
        val physics = server.newCourse(fm) { it.title("Physics") }
        server.newCourse(fm) { it.title("Chemistry") }
        template(fm, "Final", mapOf("A" to "ABC", "B" to "CBA"), mark = 2.0)
        signIn(fm)
        openTemplates()
        waitUntil("templates") { rowTexts(R.id.examTemplatesRecyclerView).size == 1 }
        row(R.id.examTemplatesRecyclerView, "Final").performClick()
        waitForScreen<ExamTemplateDetailFragment>()

        click(R.id.sendToCoursesButton)
        chooseItem("Algebra")
        chooseItem("Physics")
        press()
        // A lambda, so each call filters courseExams afresh while the test waits.
        val made = { courseExams.filter { it.course.owner == fm } }
        waitUntil("exams") { made().size == 2 }
        assertEquals(setOf(algebra, physics), made().map { it.course }.toSet())
        made().forEach { e ->
            assertEquals("Final", e.model.title)
            assertEquals(2.0, e.model.markOfEachQuestion, 0.0)
            assertEquals(listOf("A" to "ABC", "B" to "CBA"), e.model.answerSheets.map { it.model.toString() to keyLetters(it.answerKeys) })
        }
    }

    @Test
    fun aCourseExamIsEditedItsKeysAddedEditedAndDeletedAndItsStudentsShowTheirMarks() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        // Ann and Bob are enrolled. Only Bob has an answer sheet, marked 4.5 on model A.
        val (ann, bob) = listOf("Ann", "Bob").map { name -> newStudent().also { it.name = name; course.students.add(it) } }
        val exam = courseExam(course, "Quiz", 3, 1.5).model
        exam.addStudentAnswerSheetsItem(StudentAnswerSheetOutputModel().id(server.nextId()).examId(exam.id).studentId(bob.numId).mark(4.5)
            .model(StudentAnswerSheetOutputModel.ModelEnum.A))
        signIn(fm)
        openCourseExams("Algebra")
        waitUntil("exams") { rowTexts(R.id.examsRecyclerView) == listOf("Quiz") }
        row(R.id.examsRecyclerView, "Quiz").performClick()
        waitForScreen<ExamDetailFragment>()
        type(R.id.examTitleEditText, "Quiz 1")
        click(R.id.updateExamButton)
        waitUntil("renamed") { exam.title == "Quiz 1" }
        settle()

        click(R.id.keysButton)
        waitForScreen<ExamAnswerSheetsFragment>()
        // Each add makes the next model in turn, A and then B, with every key A. Both sheets
        // therefore read AAA over the three questions.
        click(R.id.addButton)
        waitUntil("key A") { rowTexts(R.id.examAnswerSheetsRecyclerView) == listOf("A") }
        click(R.id.addButton)
        waitUntil("key B") { rowTexts(R.id.examAnswerSheetsRecyclerView) == listOf("A", "B") }
        assertEquals(listOf("AAA", "AAA"), exam.answerSheets.map { keyLetters(it.answerKeys) })

        row(R.id.examAnswerSheetsRecyclerView, "A").performClick()
        waitForScreen<ExamAnswerSheetKeysFragment>()
        // Question 1 is set to D, so AAA becomes DAA.
        choose(rows(R.id.examTemplateAnswerKeysRecyclerView)[0], R.id.dRadioButton)
        click(R.id.addButton)
        waitUntil("edited") { keyLetters(exam.answerSheets[0].answerKeys) == "DAA" }
        click(R.id.backBarButton)
        row(R.id.examAnswerSheetsRecyclerView, "B").performLongClick()
        press()
        waitUntil("deleted") { exam.answerSheets.size == 1 && rowTexts(R.id.examAnswerSheetsRecyclerView) == listOf("A") }
        // The exam cached by ExamManager must also drop to one sheet, not only the server's copy.
        assertEquals(1, ExamManager.getInstance(activity).courseExams!!.single { it.id == exam.id }.answerSheets.size)
        click(R.id.backBarButton)

        click(R.id.studentsButton)
        waitForScreen<ExamStudentsFragment>()
        waitUntil("students") { rows(R.id.examStudentsRecyclerView).size == 2 }
        // Maps each row's student name to its exam id, score and model texts. Ann has no sheet, so
        // her score and model are empty.
        val shown = rows(R.id.examStudentsRecyclerView).associate { r ->
            r.findViewById<TextView>(R.id.studentNameTextView).text.toString() to
                listOf(R.id.goUniExamIdTextView, R.id.scoreTextView, R.id.examModelTextView).map { r.findViewById<TextView>(it).text.toString() }
        }
        assertEquals(mapOf("Ann" to listOf(examId(ann), "", ""), "Bob" to listOf(examId(bob), "4.5", "A")), shown)
    }

    @Test
    fun aLongPressOnACourseExamDeletesItAfterItsKeysScreenWasLeft() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        courseExam(course, "Quiz", 3, 1.0)
        courseExam(course, "Final", 3, 1.0)
        signIn(fm)
        openCourseExams("Algebra")
        waitUntil("exams") { rowTexts(R.id.examsRecyclerView).size == 2 }
        row(R.id.examsRecyclerView, "Final").performClick()
        waitForScreen<ExamDetailFragment>()
        click(R.id.keysButton)
        waitForScreen<ExamAnswerSheetsFragment>()
        click(R.id.backBarButton)
        click(R.id.backBarButton)
        row(R.id.examsRecyclerView, "Quiz").performLongClick()
        press()
        waitUntil("deleted") { rowTexts(R.id.examsRecyclerView) == listOf("Final") }
        assertEquals(listOf("Final"), courseExams.filter { it.course == course }.map { it.model.title })
    }

    @Test
    fun leavingTheTemplatesExamsOrStudentsBeforeTheyLoadIsHarmless() {
        val fm = newFacultyMember()
        courseExam(server.newCourse(fm) { it.title("Algebra") }, "Quiz", 3, 1.0)
        signIn(fm)
        click(R.id.booksImageView)
        leaveBeforeAnswers { view<View>(R.id.examTemplatesButton).performClick() }
        waitForScreen<ExamMenuFragment>()
        click(R.id.courseExamsButton)
        waitUntil("courses") { rowTexts(R.id.coursesRecyclerView).isNotEmpty() }
        leaveBeforeAnswers { row(R.id.coursesRecyclerView, "Algebra").performClick() }
        waitUntil("courses again") { rowTexts(R.id.coursesRecyclerView).isNotEmpty() }
        row(R.id.coursesRecyclerView, "Algebra").performClick()
        waitUntil("exams") { current() is ExamListFragment && rowTexts(R.id.examsRecyclerView) == listOf("Quiz") }
        row(R.id.examsRecyclerView, "Quiz").performClick()
        waitForScreen<ExamDetailFragment>()
        leaveBeforeAnswers { view<View>(R.id.studentsButton).performClick() }
        waitForScreen<ExamDetailFragment>()
    }

    @Test
    fun aScannedSheetIsGradedAgainstItsVersionsKeysSavedAndItsMarkShowsAmongTheStudents() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        val ann = newStudent().also { it.name = "Ann"; course.students.add(it) }
        val exam = courseExam(course, "Quiz", 5, 2.0, mapOf("A" to "ABCDE", "B" to "EDCBA")).model
        signIn(fm)
        openCourseExams("Algebra")
        waitUntil("exams") { rowTexts(R.id.examsRecyclerView).size == 1 }
        row(R.id.examsRecyclerView, "Quiz").performClick()
        waitForScreen<ExamDetailFragment>()
        val scanner = startScanner()
        // Waits until ExamManager holds the student names, which the result text uses to name Ann.
        waitUntil("students") { ExamManager.getInstance(activity).studentNameList != null }

        // A blank page has no marks. The scanner asks for the sheet and keeps the result card
        // hidden.
        scan(scanner, sheet(null, null, ""))
        waitUntil("feedback") { scanner.findViewById<TextView>(R.id.feedbackTextView).text.toString() == "Place the answer sheet in the frame" }
        assertEquals(View.GONE, scanner.findViewById<View>(R.id.resultMessageCardView).visibility)

        // Version B: questions 1, 2 and 4 match its keys, 3 does not and 5 is blank, so 3 x 2.0.
        scan(scanner, sheet(examId(ann), 1, "EDAB-"))
        waitUntil("result") { scanner.findViewById<View>(R.id.resultMessageCardView).visibility == View.VISIBLE }
        assertEquals("Student: Ann\nID:${ann.universityId}\nGoUniID:${examId(ann)}\nScore: 6.0", scanner.findViewById<TextView>(R.id.resultTextView).text.toString())
        assertEquals(View.VISIBLE, scanner.findViewById<View>(R.id.imageView).visibility)

        scanner.findViewById<View>(R.id.saveButton).performClick()
        settle()
        // Saving stores one sheet for Ann with mark 6.0 on model B, which version 1 selects.
        assertEquals(listOf(Triple(ann.numId, 6.0, "B")), exam.studentAnswerSheets.map { Triple(it.studentId, it.mark, it.model.toString()) })
        scanner.findViewById<View>(R.id.previewButton).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // New, pressed twice, leaves one background thread; an image the storage refuses is reported.
        val threads = { Thread.getAllStackTraces().keys.count { it.name == "Camera Background Thread" } }
        val running = threads()
        repeat(2) { scanner.findViewById<View>(R.id.newButton).performClick() }
        assertEquals(running, threads())
        // The external storage directory is pointed at a plain file, so saving the image there
        // fails and the "Not a directory" error is shown.
        ShadowEnvironment.setExternalStorageDirectory(File(activity.cacheDir, "locked").apply { writeText("") }.toPath())
        scan(scanner, sheet(examId(ann), 1, "EDAB-"))
        waitUntil("result again") { scanner.findViewById<View>(R.id.resultMessageCardView).visibility == View.VISIBLE }
        scanner.findViewById<View>(R.id.saveButton).performClick()
        waitUntil("refused") { dialogText().contains("Not a directory") }
        // The scanner is finished by hand before going back to the main activity's screens.
        scanner.finish()

        click(R.id.studentsButton)
        waitForScreen<ExamStudentsFragment>()
        // The students list shows the mark saved earlier, 6.0.
        waitUntil("mark shown") { rows(R.id.examStudentsRecyclerView).singleOrNull()?.findViewById<TextView>(R.id.scoreTextView)?.text.toString() == "6.0" }
    }

    @Test
    fun aTemplateScanScoresWithTheTemplatesKeysAndIsNotSaved() {
        val fm = newFacultyMember()
        // Version 2 in the sheet below selects model C, ABAB. ABBD matches it on questions 1 and 2
        // only, so the score is 2 x 2.5 = 5.0. A template scan offers no save and sends no
        // AddOrUpdateStudentAnswerSheet request.
        template(fm, "Drill", mapOf("A" to "CCCC", "C" to "ABAB"), mark = 2.5)
        signIn(fm)
        openTemplates()
        waitUntil("templates") { rowTexts(R.id.examTemplatesRecyclerView).size == 1 }
        row(R.id.examTemplatesRecyclerView, "Drill").performClick()
        waitForScreen<ExamTemplateDetailFragment>()
        val scanner = startScanner()

        scan(scanner, sheet("123456", 2, "ABBD"))
        waitUntil("result") { scanner.findViewById<View>(R.id.resultMessageCardView).visibility == View.VISIBLE }
        assertEquals("Score: 5.0", scanner.findViewById<TextView>(R.id.resultTextView).text.toString())
        assertEquals(View.GONE, scanner.findViewById<View>(R.id.saveButton).visibility)
        assertFalse(server.requests.any { it.contains("AddOrUpdateStudentAnswerSheet") })
    }

    @Test
    fun howToUseAndImportantNotesOpenTheirPagesInAWebView() {
        signIn(newFacultyMember())
        click(R.id.booksImageView)
        waitForScreen<ExamMenuFragment>()
        click(R.id.howToUseButton)
        waitForScreen<WebViewFragment>()
        assertTrue(shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl.startsWith("https://www.youtube.com/watch?v=-cfNaiTdQlk"))
        // Only the addresses loaded into the WebView are checked. Back returns to the exam menu
        // between the two pages.
        activity.onBackPressed()
        waitForScreen<ExamMenuFragment>()
        click(R.id.importantNotesButton)
        waitForScreen<WebViewFragment>()
        assertEquals("http://www.exam-notes.example/home/examimportantnotes?locale=en", shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /**
     * W and H are the frame's width and height in pixels. sheet() divides them into the 11-column
     * by 29-row grid.
     */
    companion object {
        const val W = 660
        const val H = 580
    }
}
