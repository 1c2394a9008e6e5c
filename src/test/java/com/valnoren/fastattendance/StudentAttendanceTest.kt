/*
 * Robolectric tests of a student's attendance screens against the stub server. The screens covered
 * are code signing, the attendance summary and its state filter, excuses with and without images,
 * the course's excuse limits, and warnings. `start` creates the course and one sheet per requested
 * state, signs the student in and opens the attendance menu. Later steps read the stub's state
 * back through `lines()` and `db { }`. `me` and `course` are set only by `start`, so every test
 * calls it before anything else reads them.
 */
package com.valnoren.fastattendance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.blikoon.qrcodescanner.QrCodeActivity
import com.valnoren.fastattendance.student.attendance.StudentAttendanceDetailFragment
import com.valnoren.fastattendance.student.attendance.StudentAttendanceExcuseFragment
import com.valnoren.fastattendance.student.attendance.StudentAttendanceMenuFragment
import com.valnoren.fastattendance.student.courses.StudentCourseDetailFragment
import com.valnoren.fastattendance.student.excuse.StudentCourseExcuseDetailFragment
import com.valnoren.fastattendance.student.excuse.StudentCourseExcusesFragment
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import com.valnoren.fastattendance.student.warning.StudentWarningsFragment
import io.paperdb.Paper
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.StudentCourseViewModel
import io.swagger.client.model.StudentExecuseViewModel.SateEnum
import io.swagger.client.model.WarningViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.Course
import stubserver.LineState
import stubserver.Part
import stubserver.User
import stubserver.newSpecialAd
import stubserver.specialAds
import stubserver.excuses
import stubserver.linesOf
import stubserver.newSheet
import stubserver.sendExcuse
import stubserver.warn
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class StudentAttendanceTest : AttendanceTestBase() {
    /**
     * Set by `start`. Reading it before `start` runs throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var me: User
    lateinit var course: Course
    /**
     * A new view model on every read, carrying the current course's id. Its title is fixed to
     * "Physics", which matches what `start` gives the course.
     */
    val courseView get() = StudentCourseViewModel().id(course.id).title("Physics")
    val list = R.id.attendanceRecyclerView

    /** Signs in a student of a course with one sheet per state given, on the attendance menu. */
    fun start(vararg states: LineState, fill: (FacultyMemberCourseViewModel) -> Unit = {}) {
        me = newStudent()
        course = server.newCourse(newFacultyMember()) { fill(it.title("Physics")) }
        course.students.add(me)
        // Each state makes one sheet in order and sets the state of its first line. With no states
        // the course has no sheets.
        states.forEach { s -> db { server.newSheet(course).lines()[0].state = s } }
        signIn(me)
        click(R.id.attendanceImageView)
        waitForScreen<StudentAttendanceMenuFragment>()
    }

    /**
     * Read through `db` on each call, so it always reflects the stub's current state rather than a
     * snapshot.
     */
    fun lines() = db { course.linesOf(me) }

    fun openAttendance() {
        open(StudentAttendanceDetailFragment().also { it.course = courseView })
        // Waits until the screen has one row per line the server holds for this student.
        waitUntil("lines") { rowCount(list) == lines().size }
    }

    /** Hands the result of the activity the app started for a result back to it, as Android does. */
    fun answer(resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        // Lets the main looper run, so the fragment handles the result before the next step.
        idle()
    }

    @Test
    fun signingWithATypedOrScannedCodeMarksMePresentWhileTheSheetIsOpen() {
        start(LineState.ABSENT, LineState.ABSENT)
        // Sheets come back in creation order. The second sheet's code is marked no longer valid,
        // which gives the "closed" case.
        val (open, closed) = sheets(course).map { it.model }
        db { closed.codeIsValid = false }
        click(R.id.submitButton)
        // An empty code is refused before anything else.
        waitForDialog(activity.getString(R.string.codeEmpty))
        // A code the server does not know gives "The code is not valid.". The closed sheet's code
        // gives "The attendance code is closed.".
        for ((code, error) in listOf("12345" to "The code is not valid.", closed.code to "The attendance code is closed.")) {
            type(R.id.attendanceCodeEditText, code)
            click(R.id.submitButton)
            waitForDialog(error)
        }
        // The scanner is given the open sheet's code before it is built. Its result code and
        // intent are then handed back as the app's activity result.
        QrCodeActivity.scannedText = open.code
        // Marks the camera as allowed before the scan button is clicked.
        Paper.book("setteings").write("isCameraAllowed", true)
        click(R.id.qrCodeScanButton)
        val scanner = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        answer(shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        // The scanned code must land in the text field; it is only sent when submit is clicked.
        assertEquals(open.code, view<TextView>(R.id.attendanceCodeEditText).text.toString())
        click(R.id.submitButton)
        waitUntil("present") { lines()[0].state == LineState.PRESENT }
        // Signing marks only the open sheet's line; the closed sheet's line stays absent.
        assertEquals(LineState.ABSENT, lines()[1].state)
    }

    @Test
    fun theAttendancePageShowsItsSpecialAd() {
        // `specialAds` outlives this test, so the ad is removed in `finally` even when an
        // assertion fails.
        db { server.newSpecialAd("attendancepage", "Exam week", 0x3366CC) }
        try {
            start()
            waitUntil("ad shown") { view<View>(R.id.adImageView).visibility == View.VISIBLE }
        } finally {
            db { specialAds.remove("attendancepage") }
        }
    }

    @Test
    fun leavingAScreenBeforeItsAnswerComesIsHarmless() {
        db { server.newSpecialAd("attendancepage", "Exam week", 0x3366CC) }
        try {
            start(LineState.ABSENT)
            // Three ways off the menu, each left before its answer arrives; each time the app must
            // come back to the menu.
            listOf<() -> Unit>({ activity.pushFragment(StudentAttendanceDetailFragment().also { it.course = courseView }) },
                { activity.pushFragment(StudentCourseExcusesFragment().also { it.course = courseView }) },
                { view<View>(R.id.warningsButton).performClick() }).forEach { steps ->
                leaveBeforeAnswers(steps)
                waitForScreen<StudentAttendanceMenuFragment>()
            }
            type(R.id.attendanceCodeEditText, "WRONG")
            // A submit that is left before its answer ends on the home screen, not the menu.
            leaveBeforeAnswers { view<View>(R.id.submitButton).performClick() }
            waitForScreen<StudentHomeFragment>()
            leaveBeforeAnswers { view<View>(R.id.attendanceImageView).performClick() }
            waitForScreen<StudentHomeFragment>()
        } finally {
            db { specialAds.remove("attendancepage") }
        }
    }

    @Test
    fun myAttendanceIsCountedAndFilteredByStateFromTheCourseAndFromTheExcuses() {
        start(LineState.PRESENT, LineState.ABSENT, LineState.EXECUSE)
        open(StudentCourseDetailFragment().also { it.course = courseView })
        click(R.id.viewAttendanceButton)
        waitForScreen<StudentAttendanceDetailFragment>()
        waitUntil("lines") { rowCount(list) == 3 }
        // Seven summary rows. Row 0 is the total of 3, and the single present, absent and excuse
        // lines make up the three 1s.
        assertEquals(listOf("3", "1", "1", "0", "0", "0", "1"), (0..6).map { row(R.id.summaryRecyclerView, it).text(R.id.totalTextView) })
        row(R.id.summaryRecyclerView, 2).performClick()
        idle()
        // Clicking summary row 2 filters the list to the single absent line.
        assertEquals(listOf(activity.getString(R.string.absent)), (0 until rowCount(list)).map { row(list, it).text(R.id.attendanceStateTextView) })
        // Opened again while the course can't be read, the screen shows the lines the app holds.
        db { course.students.remove(me) }
        open(StudentCourseExcusesFragment().also { it.course = courseView })
        click(R.id.sendExcuseButton)
        waitForScreen<StudentAttendanceDetailFragment>()
        waitForDialog("Forbidden")
        assertEquals(3, rowCount(list))
    }

    @Test
    fun anExcuseWithAnImageIsSentForAnAbsenceAndThenShowsItsState() {
        start(LineState.PRESENT, LineState.ABSENT)
        openAttendance()
        row(list, 0).performClick()
        idle()
        // Clicking a present line stays on the list; only the absent line opens the excuse screen.
        assertTrue(current() is StudentAttendanceDetailFragment)
        row(list, 1).performClick()
        waitForScreen<StudentAttendanceExcuseFragment>()
        waitUntil("no excuse yet") { view<View>(R.id.excuseStateTextView).visibility == View.GONE }
        type(R.id.excuseMessageEditText, "I was sick")
        click(R.id.chooseImageButton)
        val png = File(activity.cacheDir, "note.png").also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        click(R.id.submitButton)
        waitForScreen<StudentAttendanceDetailFragment>()
        val excuse = db { excuses.single { it.line.student == me } }
        assertEquals("I was sick", excuse.message)
        // The uploaded bytes must match the PNG on disk exactly.
        assertTrue(db { server.files[excuse.imageUrl!!.substringAfter("/files/")]!!.second }.contentEquals(png.readBytes()))
        row(list, 1).performClick()
        waitForScreen<StudentAttendanceExcuseFragment>()
        waitUntil("state") { view<TextView>(R.id.excuseStateTextView).text.toString() == "Waiting" }
        // Once an excuse exists, its state is shown and it cannot be sent again.
        assertEquals(View.GONE, view<View>(R.id.submitButton).visibility)
    }

    @Test
    fun excusesFollowTheCoursesSettings() {
        // The course allows at most one excuse and accepts excuses automatically.
        start(LineState.ABSENT, LineState.ABSENT) { it.maxNumberOfExcuses(1).autoAcceptExcuses(true) }
        openAttendance()
        row(list, 0).performClick()
        waitForScreen<StudentAttendanceExcuseFragment>()
        click(R.id.submitButton)
        waitForScreen<StudentAttendanceDetailFragment>()
        // An excuse with no image uses `SendExecuseNoImage`.
        assertTrue(server.requests.contains("POST /api/Execuse/SendExecuseNoImage"))
        assertEquals(SateEnum.ACCEPTED, db { excuses.single { it.line.student == me }.state })
        // Auto-acceptance also turns the line's state into `EXECUSE`.
        assertEquals(LineState.EXECUSE, lines()[0].state)
        row(list, 1).performClick()
        waitForScreen<StudentAttendanceExcuseFragment>()
        click(R.id.submitButton)
        // The second excuse goes over the limit of 1.
        waitForDialog("no more than 1 excuses")
        // Once the limit is null and excuses are disabled, the refusal changes to the "no excuses"
        // message.
        db { course.model.maxNumberOfExcuses(null).isExcuseEnabled(false) }
        click(R.id.submitButton)
        waitForDialog("This course takes no excuses.")
    }

    @Test
    fun myCourseExcusesAreListedAndOneOpensWithItsAttachment() {
        start(LineState.ABSENT, LineState.ABSENT)
        db {
            server.sendExcuse(me, lines()[0].id, "Bus", null)
            server.sendExcuse(me, lines()[1].id, "Sick", Part("image", "note.png", "image/png", byteArrayOf(1, 2, 3)))
            // `last()` is the "Sick" excuse, which carries the image, so only it is rejected.
            excuses.last().state = SateEnum.REJECTED
        }
        open(StudentCourseExcusesFragment().also { it.course = courseView })
        val excuses = R.id.excusesRecyclerView
        waitUntil("excuses") { rowCount(excuses) == 2 }
        // The excuse sent second, "Sick" (rejected), is listed first, before "Bus" (waiting).
        assertEquals(listOf("Rejected", "Waiting"), (0..1).map { row(excuses, it).text(R.id.sateTextView) })
        row(excuses, 0).performClick()
        waitForScreen<StudentCourseExcuseDetailFragment>()
        assertEquals(listOf("Rejected", "Sick"), listOf(R.id.excuseStateTextView, R.id.excuseMessageTextView).map { view<TextView>(it).text.toString() })
        click(R.id.viewAttachmentButton)
        assertTrue(dialog().isShowing)
    }

    @Test
    fun myWarningsAreListed() {
        start()
        db { server.warn(course, me, WarningViewModel.TypeEnum.SECOND, "Mind your absences") }
        click(R.id.warningsButton)
        waitForScreen<StudentWarningsFragment>()
        waitUntil("warnings") { rowCount(R.id.warningsRecyclerView) == 1 }
        val row = row(R.id.warningsRecyclerView, 0)
        // Checks course title, faculty member name, warning level and message, in that order.
        assertEquals(listOf("Physics", "Dr F", "Second", "Mind your absences"), listOf(R.id.courseNameTextView,
            R.id.facultyMemberNameTextView, R.id.warningLevelTextView, R.id.warningMessageTextView).map { row.text(it) })
    }
}
