/*
 * Drives the faculty member's attendance screens end to end against a stub server: sheets,
 * marking, summaries, excuses and warnings. `start` must run first: it creates the faculty member,
 * a course with its marks, its students and any sheets, then signs in and opens the course's sheet
 * list. Each test then clicks through the screens and checks both what the rows show and the
 * server's data, which it reads and changes only inside `db { }`. `state` and `mark` index sheets
 * by their position in `sheets(course)`, so the newest sheet has the highest index while the list
 * shows it in row 0.
 */
package com.valnoren.fastattendance

import android.app.DatePickerDialog
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberAttendanceDetailFragment
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberAttendanceMenuFragment
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberAttendanceSummaryFragment
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberCourseAttendancesFragment
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberShareAttendanceSummaryFragment
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberStudentAttendanceSummaryFragment
import com.valnoren.fastattendance.facultymember.excuse.FacultyMemberCourseExcusesFragment
import com.valnoren.fastattendance.facultymember.excuse.FacultyMemberExcuseDetailFragment
import com.valnoren.fastattendance.facultymember.warning.FacultyMemberCourseWarningFragment
import com.valnoren.fastattendance.facultymember.warning.FacultyMemberSendBulkWarningsFragment
import com.valnoren.fastattendance.facultymember.warning.FacultyMemberSendWarningFragment
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.SelectionFragment
import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.StudentExecuseViewModel.SateEnum
import io.swagger.client.model.WarningViewModel
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.Course
import stubserver.LineState
import stubserver.Part
import stubserver.courseWarnings
import stubserver.excuses
import stubserver.sendExcuse
import stubserver.warn
import stubserver.User
import stubserver.newSheet
import javax.imageio.ImageIO

/**
 * Every test calls `start` before anything else, because `me`, `course` and the helpers that read
 * sheets depend on it.
 */
class FacultyAttendanceTest : AttendanceTestBase() {
    /**
     * Both lateinit fields are set only by `start`, so calling `state` or `mark` before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var me: User
    lateinit var course: Course
    /**
     * The sheet list, the sheet detail and both summary screens all use this recycler id, so
     * `row(list, …)` reaches whichever of those screens is on top.
     */
    val list = R.id.attendanceRecyclerView
    /**
     * Today at 15:30:00.000, so a date that is set to it must display with a time ending in "
     * 15:30:00", whatever the day.
     */
    val afternoon: DateTime = DateTime.now().withTime(15, 30, 0, 0)

    /**
     * The defaults give one fresh student and no sheets. Sheets are created before sign-in so the
     * first load of the list already holds them, and the last wait needs exactly `sheets` rows;
     * for example, `sheets = 1` waits for one row.
     */
    fun start(students: List<User> = listOf(newStudent()), sheets: Int = 0) {
        me = newFacultyMember()
        // The summary test's figures fit these marks: with 2.5 taken off 10 per absence, 3
        // absences give 2.50 / 10.00, and 5 absences would drop below zero, which shows as 0.00 /
        // 10.00.
        course = server.newCourse(me) { it.title("Physics").attendanceMark(10.0).absentMark(2.5) }
        course.students.addAll(students)
        // Each sheet is created in its own `db` block, one per repetition; with zero repetitions
        // the list must stay empty.
        repeat(sheets) { db { server.newSheet(course) } }
        signIn(me)
        click(R.id.attendanceImageView)
        waitForScreen<FacultyMemberAttendanceMenuFragment>()
        open(FacultyMemberCourseAttendancesFragment().also { it.course = course.model })
        waitUntil("sheets") { rowCount(list) == sheets }
    }

    /**
     * The add button only asks for confirmation, and the sheet is created after `confirm()`;
     * callers wait for the extra row themselves.
     */
    fun createSheet() {
        click(R.id.addButton)
        confirm()
    }

    /**
     * `first` throws NoSuchElementException when `u` has no line on that sheet, so the student
     * must be enrolled before the sheet is made.
     */
    fun state(u: User, sheet: Int = 0) = db { sheets(course)[sheet].lines().first { it.student == u }.state }

    /**
     * `zip` pairs the lines, in the order `lines()` returns them, with the given states and stops
     * at the shorter list. Lines with no state stay unchanged, and extra states are ignored.
     */
    fun mark(sheet: Int, vararg states: LineState) = db { sheets(course)[sheet].lines().zip(states).forEach { (l, s) -> l.state = s } }

    @Test
    fun takingAttendanceShowsTheNewOpenSheetFirstMarkedNew() {
        // The one existing sheet is at index 0 and the new one at index 1, yet the new one must
        // appear in row 0, open and flagged new.
        start(sheets = 1)
        createSheet()
        waitUntil("new sheet") { rowCount(list) == 2 }
        val row = row(list, 0)
        assertEquals(sheets(course)[1].model.code, row.text(R.id.attendanceCodeTextView))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.newAttendanceTextView).visibility)
        assertTrue(row.findViewById<Switch>(R.id.attendanceCodeSwitch).isChecked)
        // Only the newly created sheet carries the new label; the older row keeps the label's
        // space but hides it.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById<View>(R.id.newAttendanceTextView).visibility)
    }

    @Test
    fun theCodeIsClosedFromTheRowOpenedFromTheDetailAndShownAsQr() {
        start(sheets = 1)
        val sheet = sheets(course)[0].model
        // The row's switch alone closes the code; the wait checks the server's flag, not just the
        // switch.
        row(list, 0).findViewById<Switch>(R.id.attendanceCodeSwitch).performClick()
        waitUntil("closed") { db { sheet.codeIsValid } == false }
        // Lets the close request finish before the row opens the detail, so the detail loads the
        // closed state.
        settle()
        row(list, 0).performClick()
        waitForScreen<FacultyMemberAttendanceDetailFragment>()
        view<Switch>(R.id.attendanceCodeSwitch).apply { assertFalse(isChecked) }.performClick()
        waitUntil("open") { db { sheet.codeIsValid } == true }
        click(R.id.qrCodeButton)
        ((dialog().window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup)
            .getChildAt(0).performClick()
        // The click inside the QR dialog must produce the file that `sharedFile()` returns.
        // `getRGB` packs its pixels row by row as ARGB ints, which is the layout
        // `RGBLuminanceSource` expects, and the decoded text must equal the sheet's code.
        val image = ImageIO.read(sharedFile())
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        assertEquals(sheet.code, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text)
        dialog().dismiss()
        // Going back to the list and adding a sheet rebinds the older sheet, now in row 1, to
        // check that it still shows the reopened code.
        click(R.id.backBarButton)
        waitForScreen<FacultyMemberCourseAttendancesFragment>()
        createSheet()
        waitUntil("new sheet") { rowCount(list) == 2 }
        // The rows are bound again from the sheets the app holds, which keep the code's new state.
        assertTrue(row(list, 1).findViewById<Switch>(R.id.attendanceCodeSwitch).isChecked)
    }

    @Test
    fun aSheetsDateIsChangedAndTheSheetDeleted() {
        start(sheets = 1)
        longPress(row(list, 0))
        // A long press only opens a menu; the app stays on the sheet list.
        assertTrue(current() is FacultyMemberCourseAttendancesFragment)
        // The first menu choice opens a date picker. Its month is zero-based, so `updateDate(2024,
        // 2, 15)` picks 15 March, and both the row's "2024-03-15" and the server's day 15 must
        // follow.
        pick(0)
        (dialog() as DatePickerDialog).apply { updateDate(2024, 2, 15) }.getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil("new date") { row(list, 0).text(R.id.attendanceDateTextView) == "2024-03-15" }
        assertEquals(15, db { sheets(course)[0].model.attendanceDate.dayOfMonth })
        row(list, 0).performLongClick()
        // The second menu choice deletes the sheet; the wait needs both the server and the list to
        // be empty.
        pick(1)
        waitUntil("deleted") { sheets(course).isEmpty() && rowCount(list) == 0 }
    }

    @Test
    fun studentsAreMarkedSearchedCountedAndSavedOrCanceled() {
        // Each student gets a name and a code. Searching by code and filtering by state then pick
        // out a single known line.
        val ann = student("Ann", "U-1")
        val ben = student("Ben", "U-2")
        val cid = student("Cid", "U-3")
        start(listOf(ann, ben, cid), sheets = 1)
        row(list, 0).performClick()
        waitForScreen<FacultyMemberAttendanceDetailFragment>()
        waitUntil("lines") { rowCount(list) == 3 }
        row(list, 0).findViewById<RadioButton>(R.id.pRadioButton).performClick()
        // Cancel drops the unsaved Present choice; the line goes back to Absent and the save
        // button goes away.
        click(R.id.cancelButton)
        waitUntil("canceled") { row(list, 0).findViewById<RadioButton>(R.id.aRadioButton).isChecked }
        assertEquals(View.GONE, view<View>(R.id.saveButton).visibility)
        row(list, 0).findViewById<RadioButton>(R.id.pRadioButton).performClick()
        row(list, 1).findViewById<RadioButton>(R.id.lleRadioButton).performClick()
        row(list, 2).findViewById<RadioButton>(R.id.eRadioButton).performClick()
        click(R.id.saveButton)
        // One line of each kind changes: Present, Late and Left Early, and Excuse. The wait checks
        // all three on the server.
        waitUntil("saved") { state(ann) == LineState.PRESENT && state(ben) == LineState.LATEANDLEFTEARLY && state(cid) == LineState.EXECUSE }
        // The summary has seven counts. Position 0 counts all three lines, and position 6 is the
        // count that later filters the list down to Cid's excused line.
        waitUntil("counts") { (0..6).map { row(R.id.summaryRecyclerView, it).text(R.id.totalTextView) } == listOf("3", "1", "0", "0", "0", "1", "1") }
        // The search "u-2" finds Ben's code "U-2", so it ignores case and also matches codes, not
        // just names.
        search("u-2")
        assertEquals(listOf("Ben"), (0 until rowCount(list)).map { row(list, it).text(R.id.name) })
        // An empty search clears the filter, so tapping the summary count that follows filters the
        // full list.
        search("")
        row(R.id.summaryRecyclerView, 6).performClick()
        idle()
        assertEquals(listOf("Cid"), (0 until rowCount(list)).map { row(list, it).text(R.id.name) })
        // A reload selects "All" again, and the list shows all lines as the chip says.
        click(R.id.refreshButton)
        waitUntil("all lines") { rowCount(list) == 3 }
    }

    @Test
    fun theSummaryShowsEachMarkSearchesSortsAndIsSharedAsCsvAndHtml() {
        // The codes are swapped against the names (Ann has U-2, Ben has U-1), so the name sort's
        // Ann-first order cannot come from code order.
        val ann = student("Ann", "U-2")
        val ben = student("Ben", "U-1")
        start(listOf(ann, ben), sheets = 5)
        (0 until 5).forEach { mark(it, if (it < 3) LineState.ABSENT else LineState.PRESENT, LineState.ABSENT) }
        click(R.id.attendanceSummaryButton)
        waitForScreen<FacultyMemberAttendanceSummaryFragment>()
        // The count field shows the number of students listed, here 2.
        waitUntil("summary") { rowCount(list) == 2 && view<TextView>(R.id.countTextView).text == "2" }
        // By default Ben comes first, with 5 absences and the lower mark.
        assertEquals(listOf("Ben", "0.00 / 10.00", "5"), listOf(R.id.name, R.id.percentageTextView, R.id.totalAbsentTextView).map { row(list, 0).text(it) })
        assertEquals("2.50 / 10.00", row(list, 1).text(R.id.percentageTextView))
        click(R.id.nameRadioButton)
        assertEquals("Ann", row(list, 0).text(R.id.name))
        // The search leaves only Ben, and the share screen then works from this filtered list.
        search("ben")
        assertEquals(1, rowCount(list))
        click(R.id.shareButton)
        waitForScreen<FacultyMemberShareAttendanceSummaryFragment>()
        click(R.id.csvButton)
        // `drop(1)` skips the CSV header. The one remaining line is Ben's, numbered 1, with 0
        // presences and 5 absences; Ann is left out because of the search.
        assertEquals(listOf("1 , U-1 , Ben , 0 , 5 , 0 , 0 , 0 , 0 , 0.000000"), sharedFile().readLines().drop(1))
        click(R.id.htmlButton)
        val html = sharedFile().readText()
        assertTrue(html.contains("Course: Physics") && html.contains("<td>Ben</td>") && html.contains("<td>0.000000</td>") && !html.contains("Ann"))
    }

    @Test
    fun oneStudentsAttendanceAcrossTheCourseIsChangedAndSavedOrCanceled() {
        val ann = student("Ann", "U-1")
        start(listOf(ann), sheets = 2)
        click(R.id.attendanceSummaryButton)
        waitForScreen<FacultyMemberAttendanceSummaryFragment>()
        row(list, 0).findViewById<View>(R.id.viewDetailButton).performClick()
        waitForScreen<FacultyMemberStudentAttendanceSummaryFragment>()
        waitUntil("lines") { rowCount(list) == 2 }
        // Cancel reverts the unsaved Late choice on the first line to Absent.
        row(list, 0).findViewById<RadioButton>(R.id.lRadioButton).performClick()
        click(R.id.cancelButton)
        waitUntil("canceled") { row(list, 0).findViewById<RadioButton>(R.id.aRadioButton).isChecked }
        row(list, 1).findViewById<RadioButton>(R.id.pRadioButton).performClick()
        // Choosing "All" binds the rows again; the unsaved choice stays on its line.
        row(R.id.summaryRecyclerView, 0).performClick()
        idle()
        assertTrue(row(list, 1).findViewById<RadioButton>(R.id.pRadioButton).isChecked)
        click(R.id.saveButton)
        // Only the second sheet's line changes to Present; the first stays Absent. With 2 lines, 1
        // absent and 1 present, the counts must read 2, 1, 1.
        waitUntil("saved") { state(ann, 1) == LineState.PRESENT }
        assertEquals(LineState.ABSENT, state(ann, 0))
        waitUntil("counts") { (0..2).map { row(R.id.summaryRecyclerView, it).text(R.id.totalTextView) } == listOf("2", "1", "1") }
        // Cancel reloads and selects "All" again; the list shows all lines as the chip says.
        row(R.id.summaryRecyclerView, 1).performClick()
        idle()
        // An unsaved change is made on a filtered list, so the cancel that follows must also reset
        // the filter.
        row(list, 0).findViewById<RadioButton>(R.id.aRadioButton).performClick()
        click(R.id.cancelButton)
        waitUntil("all lines") { rowCount(list) == 2 }
    }

    @Test
    fun courseExcusesAreFilteredOpenedAndAnswered() {
        val ann = student("Ann", "U-1")
        val ben = student("Ben", "U-2")
        // Ben's excuse is accepted beforehand, so only Ann's is still waiting, and it carries a
        // small image attachment.
        start(listOf(ann, ben), sheets = 1)
        val lines = db { sheets(course)[0].lines() }
        // The `db` block returns its last expression, Ann's excuse, which is kept to check its
        // state after it is answered.
        val excuse = db {
            server.sendExcuse(ben, lines[1].id, "Bus", null)
            excuses.last().state = SateEnum.ACCEPTED
            server.sendExcuse(ann, lines[0].id, "I was sick", Part("image", "note.png", "image/png", byteArrayOf(1, 2, 3)))
            excuses.last().also { it.createdAt = afternoon; sheets(course)[0].model.attendanceDate = afternoon }
        }
        // This shadows the class's `list` for this test only; excuses have their own recycler.
        val list = R.id.excuseRecyclerView
        open(FacultyMemberCourseExcusesFragment().also { it.course = course.model })
        waitUntil("excuses") { rowCount(list) == 2 }
        click(R.id.waitingRadioButton)
        assertEquals(listOf("Ann"), (0 until rowCount(list)).map { row(list, it).text(R.id.student) })
        // The Waiting filter stays on while searching, and Ben's excuse is already accepted, so
        // the search finds no rows.
        search("ben")
        assertEquals(0, rowCount(list))
        search("")
        row(list, 0).performClick()
        waitForScreen<FacultyMemberExcuseDetailFragment>()
        assertEquals("I was sick", view<TextView>(R.id.messageTextView).text.toString())
        // Both the sheet's date and the excuse's sent time were set to `afternoon`.
        listOf(R.id.attendanceDateTextView, R.id.sentDateTextView).forEach { assertTrue(view<TextView>(it).text.endsWith(" 15:30:00")) }
        waitUntil("history") { view<TextView>(R.id.excuseHistoryTextView).text.toString() == "1" }
        click(R.id.viewAttatchmentButton)
        assertTrue(dialog().isShowing)
        // Accepting must do three things: mark the excuse accepted, turn Ann's line to Excuse, and
        // give Ann an excuse-reply activity first in her list.
        click(R.id.acceptedRadioButton)
        waitUntil("accepted") { db { excuse.state } == SateEnum.ACCEPTED }
        assertEquals(LineState.EXECUSE, db { lines[0].state })
        assertEquals(ActivityOutputModel.TypeEnum.EXCUSEREPLY, db { server.activities[ann.id]!![0].type })
        click(R.id.backBarButton)
        waitForScreen<FacultyMemberCourseExcusesFragment>()
        // Switching filters reloads the list, and Ann's answered excuse no longer counts as
        // waiting.
        click(R.id.allRadioButton)
        click(R.id.waitingRadioButton)
        assertEquals(0, rowCount(list))
    }

    @Test
    fun aWarningIsSentWithItsTypeAndTheCoursesWarningsSearchedAndDeleted() {
        val ann = student("Ann", "U-1")
        val ben = student("Ben", "U-2")
        start(listOf(ann, ben))
        // Ben's existing First warning comes before the one the test sends, so the server's list
        // starts with it.
        db { server.warn(course, ben, WarningViewModel.TypeEnum.FIRST, "Late again"); courseWarnings.last().createdAt = afternoon }
        click(R.id.attendanceSummaryButton)
        waitForScreen<FacultyMemberAttendanceSummaryFragment>()
        waitUntil("summary") { rowCount(list) == 2 }
        // Row 0 of the summary is Ann's, as the later server check shows: the warning sent goes to
        // Ann.
        row(list, 0).findViewById<View>(R.id.warningButton).performClick()
        waitForScreen<FacultyMemberSendWarningFragment>()
        click(R.id.warningTypeButton)
        waitForScreen<SelectionFragment<*>>()
        // The second choice in the type list is "Second", and the button's label must take it.
        row(R.id.selectionRecyclerView, 1).performClick()
        waitForScreen<FacultyMemberSendWarningFragment>()
        assertEquals("Second", view<TextView>(R.id.warningTypeButton).text.toString())
        type(R.id.warningMessageEditText, "Mind your absences")
        click(R.id.sendWarningButton)
        // Sending goes back to the summary screen.
        waitForScreen<FacultyMemberAttendanceSummaryFragment>()
        assertEquals(listOf(Triple("Ben", "First", "Late again"), Triple("Ann", "Second", "Mind your absences")),
            db { courseWarnings.filter { it.course == course }.map { Triple(it.student.name, it.type.toString(), it.message) } })
        val warnings = R.id.warningsRecyclerView
        open(FacultyMemberCourseWarningFragment().also { it.course = course.model })
        waitUntil("warnings") { rowCount(warnings) == 2 }
        search("ben")
        assertEquals(listOf("Ben"), (0 until rowCount(warnings)).map { row(warnings, it).text(R.id.studentNameTextView) })
        assertTrue(row(warnings, 0).text(R.id.warningDateTextView).endsWith(" 15:30:00"))
        // A long press asks for confirmation before it deletes. Only Ben's warning is removed, and
        // Ann's stays on the server.
        row(warnings, 0).performLongClick()
        confirm()
        waitUntil("deleted") { rowCount(warnings) == 0 }
        assertEquals(listOf("Ann"), db { courseWarnings.filter { it.course == course }.map { it.student.name } })
    }

    @Test
    fun leavingTheExcuseAndWarningScreensBeforeTheyLoadIsHarmless() {
        val ann = student("Ann", "U-1")
        start(listOf(ann), sheets = 1)
        db { server.sendExcuse(ann, sheets(course)[0].lines()[0].id, "I was sick", null) }
        leaveBeforeAnswers { activity.pushFragment(FacultyMemberCourseExcusesFragment().also { it.course = course.model }) }
        waitForScreen<FacultyMemberCourseAttendancesFragment>()
        open(FacultyMemberCourseExcusesFragment().also { it.course = course.model })
        waitUntil("excuse") { rowCount(R.id.excuseRecyclerView) == 1 }
        // This step opens the excuse detail from the loaded row and leaves it before the detail's
        // load answers.
        leaveBeforeAnswers { row(R.id.excuseRecyclerView, 0).performClick() }
        waitForScreen<FacultyMemberCourseExcusesFragment>()
        leaveBeforeAnswers { activity.pushFragment(FacultyMemberCourseWarningFragment().also { it.course = course.model }) }
        waitForScreen<FacultyMemberCourseExcusesFragment>()
        // The send-warning screen is given the course and student ids directly instead of a course
        // model.
        leaveBeforeAnswers { activity.pushFragment(FacultyMemberSendWarningFragment().also { it.courseId = course.id; it.studentId = ann.numId }) }
        waitForScreen<FacultyMemberCourseExcusesFragment>()
    }

    @Test
    fun bulkWarningRulesWarnTheStudentsWhoseAbsencesReachTheirDaysOnce() {
        val ann = student("Ann", "U-1")
        val ben = student("Ben", "U-2")
        start(listOf(ann, ben), sheets = 3)
        (0..2).forEach { mark(it, LineState.ABSENT, if (it == 0) LineState.ABSENT else LineState.PRESENT) }
        click(R.id.warningsButton)
        waitForScreen<FacultyMemberSendBulkWarningsFragment>()
        val days = view<ViewGroup>(R.id.numberOfAbsentDaysStepper)
        // The expected rows fit a stepper that moves by one from 1. Two clicks on its third child
        // give 3 for the First rule, and after it is added, two clicks on its first child give 1
        // for the Third rule.
        repeat(2) { days.getChildAt(2).performClick() }
        click(R.id.addButton)
        click(R.id.warningTypeButton)
        waitForScreen<SelectionFragment<*>>()
        // The third choice in the type list is "Third".
        row(R.id.selectionRecyclerView, 2).performClick()
        waitForScreen<FacultyMemberSendBulkWarningsFragment>()
        repeat(2) { days.getChildAt(0).performClick() }
        click(R.id.addButton)
        val rules = R.id.warningsRecyclerView
        waitUntil("rules") { rowCount(rules) == 2 }
        assertEquals(listOf("First", "3", "Third", "1"), (0..1).flatMap { i -> listOf(R.id.warningTypeTextView, R.id.absentDaysTextView).map { row(rules, i).text(it) } })
        // Swiping removes the Third/1 rule, leaving only First at 3 days.
        swipe(rules, 1)
        assertEquals(1, rowCount(rules))
        // The rules are sent twice, each time waiting until the progress indicator is hidden. Ann
        // must still have just one First warning, and Ben none.
        repeat(2) {
            click(R.id.sendWarningButton)
            waitUntil("sent") { (current() as BaseFragment).progressHUD?.isShowing == false }
        }
        assertEquals(listOf("Ann" to WarningViewModel.TypeEnum.FIRST), db { courseWarnings.filter { it.course == course }.map { it.student.name to it.type } })
    }

    @Test
    fun aCourseWhoseLoadFailedShowsNoneOfAnotherCoursesSheetsOrWarnings() {
        val ann = student("Ann", "U-1")
        start(listOf(ann), sheets = 1)
        db { server.warn(course, ann, WarningViewModel.TypeEnum.FIRST, "Late again") }
        val warnings = R.id.warningsRecyclerView
        open(FacultyMemberCourseWarningFragment().also { it.course = course.model })
        waitUntil("warnings") { rowCount(warnings) == 1 }
        // Pops two screens to leave the Physics screens before opening Maths.
        activity.popFragment(2)
        val maths = server.newCourse(me) { it.title("Maths") }
        // The Maths warnings load fails. The search "a" would match Ann if the Physics warnings
        // were still shown, so zero rows proves they are gone.
        withServerOutOfReach { open(FacultyMemberCourseWarningFragment().also { it.course = maths.model }) }
        search("a")
        assertEquals(0, rowCount(warnings))
        activity.popFragment()
        // The Maths sheet list also fails to load. Once a sheet is created, exactly one row must
        // show, with none of the Physics sheet.
        withServerOutOfReach { open(FacultyMemberCourseAttendancesFragment().also { it.course = maths.model }) }
        createSheet()
        waitUntil("new sheet") { sheets(maths).size == 1 && rowCount(list) > 0 }
        assertEquals(1, rowCount(list))
    }

    @Test
    fun leavingTheAttendanceScreensBeforeTheyAnswerIsHarmless() {
        start(listOf(student("Ann", "U-1")), sheets = 2)
        // A new fragment is built for every visit instead of reusing one.
        fun sheets() = FacultyMemberCourseAttendancesFragment().also { it.course = course.model }
        activity.onBackPressed()
        waitForScreen<FacultyMemberAttendanceMenuFragment>()
        leaveBeforeAnswers { activity.pushFragment(sheets()) }
        // Three actions, each left before its answer: adding a sheet, saving an unchanged date,
        // and toggling a code. Each round starts on the menu, reopens the list and waits for its
        // rows.
        listOf<() -> Unit>({ view<View>(R.id.addButton).performClick(); confirm() },
            { row(list, 0).performLongClick(); pick(0); (dialog() as DatePickerDialog).getButton(Dialog.BUTTON_POSITIVE).performClick() },
            { row(list, 0).findViewById<Switch>(R.id.attendanceCodeSwitch).performClick() }).forEach { steps ->
            waitForScreen<FacultyMemberAttendanceMenuFragment>()
            open(sheets())
            waitUntil("sheets") { rowCount(list) > 0 }
            leaveBeforeAnswers(steps)
        }
        open(sheets())
        waitUntil("sheets") { rowCount(list) > 0 }
        // Opening a sheet's detail and opening the summary are each left before they load; both
        // return to the sheet list.
        listOf<() -> Unit>({ row(list, 0).performClick() }, { view<View>(R.id.attendanceSummaryButton).performClick() }).forEach { steps ->
            leaveBeforeAnswers(steps)
            waitForScreen<FacultyMemberCourseAttendancesFragment>()
        }
        row(list, 0).performClick()
        waitForScreen<FacultyMemberAttendanceDetailFragment>()
        waitUntil("lines") { rowCount(list) == 1 }
        leaveBeforeAnswers { row(list, 0).findViewById<RadioButton>(R.id.pRadioButton).performClick(); view<View>(R.id.saveButton).performClick() }
        waitForScreen<FacultyMemberCourseAttendancesFragment>()
        click(R.id.attendanceSummaryButton)
        waitUntil("summary") { rowCount(list) == 1 }
        // The student detail is left once before it loads, then opened for real from the same row.
        leaveBeforeAnswers { row(list, 0).findViewById<View>(R.id.viewDetailButton).performClick() }
        row(list, 0).findViewById<View>(R.id.viewDetailButton).performClick()
        waitForScreen<FacultyMemberStudentAttendanceSummaryFragment>()
        waitUntil("lines") { rowCount(list) > 0 }
        leaveBeforeAnswers { row(list, 0).findViewById<RadioButton>(R.id.pRadioButton).performClick(); view<View>(R.id.saveButton).performClick() }
        waitForScreen<FacultyMemberAttendanceSummaryFragment>()
    }

    @Test
    fun anotherFacultyMembersCourseIsRefused() {
        // The course belongs to a different faculty member, so the server refuses it and the app
        // must show a "Forbidden" dialog.
        val theirs = server.newCourse(newFacultyMember()) { it.title("Chemistry") }
        start()
        open(FacultyMemberCourseAttendancesFragment().also { it.course = theirs.model })
        waitForDialog("Forbidden")
    }
}
