/*
 * Robolectric tests that drive the app's course screens, first as a faculty member and then as a
 * student, against the stubserver. They then check both what the screens show and what the
 * server's Course and User records now hold. Each test seeds courses with course(), signs in and
 * moves between screens by clicking views. It then asserts on recycler row texts, on dialog texts
 * and on the server model. Seeding and pin-code lookups hold the server's lock, the same lock the
 * tests take when touching server state directly. flush runs after every test so that a delayed
 * HUD cannot surface in the following test.
 */
package com.valnoren.fastattendance

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.blikoon.qrcodescanner.QrCodeActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCourseDetailFragment
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCreateCourseFragment
import com.valnoren.fastattendance.facultymember.home.FacultyMemberHomeFragment
import com.valnoren.fastattendance.facultymember.students.FacultyMemberCourseStudentsFragment
import com.valnoren.fastattendance.facultymember.students.FacultyMemberStudentChangesFragment
import com.valnoren.fastattendance.facultymember.students.FacultyMemberStudentProfileFragment
import com.valnoren.fastattendance.shared.SelectionFragment
import com.valnoren.fastattendance.student.courses.StudentCourseDetailFragment
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment
import com.valnoren.fastattendance.student.courses.StudentEnrollInCourseFragment
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import io.swagger.client.ApiClient
import io.swagger.client.api.StudentApi
import io.swagger.client.model.FacultyMemberCourseViewModel.CourseTypeEnum
import io.swagger.client.model.UpdateStudentProfileModel
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Course
import stubserver.User
import stubserver.pinCode
import java.time.Duration
import java.io.File
import javax.imageio.ImageIO

class CoursesTest : AppTest() {

    /**
     * Makes a SUMMER course meeting on "Sun" owned by owner and appends the given students to its
     * roster. The lock is held across both steps, so no request is served between creating the
     * course and filling its list.
     */
    private fun course(owner: User, title: String, vararg students: User): Course =
        synchronized(server) { server.newCourse(owner) { it.title(title).courseType(CourseTypeEnum.SUMMER).days("Sun") }.also { it.students += students } }

    /**
     * First text of each row, in on-screen order. Tests compare whole lists with it, so the order
     * of rows is checked as well as their content.
     */
    private fun rowTexts(id: Int) = rows(id).map { texts(it).first() }

    /**
     * First row that has text anywhere among its texts, not only in its first one. When no row
     * matches, first throws NoSuchElementException and the test fails.
     */
    private fun row(id: Int, text: String) = rows(id).first { text in texts(it) }

    /**
     * Clicks the row and settles before the caller looks for the next screen's views.
     */
    private fun open(list: Int, text: String) {
        row(list, text).performClick()
        settle()
    }

    /** Runs the HUDs still due, so none shows in the next test. */
    @After
    fun flush() {
        settle()
        // Advancing two seconds of main-looper time fires any HUD queued with a delay now.
        // editSavesFieldsAndEachSwitchAtOnce also calls flush mid-test for the same reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** The texts of the dialog on top once the delayed success HUD has shown. */
    private fun hud(): String {
        // Advances the main looper by 500 ms so the HUD posted after a save is on screen before
        // the top dialog's text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return dialogText()
    }

    private fun confirm() {
        (ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing } as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** launchAs, returning once the home screen's calls are answered. */
    private fun signIn(user: User) {
        launchAs(user)
        settle()
    }

    private fun openCourses(owner: User) {
        signIn(owner)
        click(R.id.coursesImageView)
        waitForScreen<FacultyMemberCoursesFragment>()
    }

    private fun openStudents(owner: User, title: String) {
        signIn(owner)
        click(R.id.studentsImageView)
        open(R.id.coursesRecyclerView, title)
        waitForScreen<FacultyMemberCourseStudentsFragment>()
    }

    @Test
    fun listsOnlyMyCourses() {
        // Chemistry belongs to another faculty member and must be left out. The expected list is
        // in the order the courses were made.
        val me = newFacultyMember()
        course(me, "Algebra")
        course(me, "Botany")
        course(newFacultyMember(), "Chemistry")
        openCourses(me)
        assertEquals(listOf("Algebra", "Botany"), rowTexts(R.id.coursesRecyclerView))
    }

    @Test
    fun createdCourseGetsACodeAndShowsOnReturn() {
        val me = newFacultyMember()
        openCourses(me)
        click(R.id.addButton)
        type(R.id.courseTitleEditText, "Databases")
        type(R.id.maxNumberOfExcusesEditText, "3")
        // The course type is picked on the shared SelectionFragment. Choosing SecondSemester must
        // both relabel the button and reach the server as SECONDSEMESTER.
        click(R.id.courseTypeButton)
        waitForScreen<SelectionFragment<*>>()
        open(R.id.selectionRecyclerView, "SecondSemester")
        assertEquals("SecondSemester", view<Button>(R.id.courseTypeButton).text.toString())
        click(R.id.createButton)
        waitForScreen<FacultyMemberCoursesFragment>()
        assertEquals(listOf("Databases"), rowTexts(R.id.coursesRecyclerView))
        val made = server.courses.single { it.owner == me }.model
        assertEquals(CourseTypeEnum.SECONDSEMESTER, made.courseType)
        assertEquals(3, made.maxNumberOfExcuses)
        // The enrolling code is generated when the course is created and is six characters long.
        assertEquals(6, made.enrollingCode.length)
    }

    @Test
    fun createWithoutTitleShowsTheErrorAndMakesNothing() {
        val me = newFacultyMember()
        openCourses(me)
        click(R.id.addButton)
        click(R.id.createButton)
        // The error dialog shows while the create screen stays current, and the server holds no
        // course for me.
        assertTrue(dialogText().startsWith(activity.getString(R.string.error)))
        assertTrue(current() is FacultyMemberCreateCourseFragment)
        assertFalse(server.courses.any { it.owner == me })
    }

    @Test
    fun editSavesFieldsAndEachSwitchAtOnce() {
        val me = newFacultyMember()
        val c = course(me, "Physics")
        openCourses(me)
        open(R.id.coursesRecyclerView, "Physics")
        waitForScreen<FacultyMemberCourseDetailFragment>()
        // absentMark is unset on a new course, so the field starts empty rather than showing a
        // number.
        assertEquals("", view<TextView>(R.id.absentMarkEditText).text.toString())
        type(R.id.courseTitleEditText, "Physics II")
        type(R.id.courseDaysEditText, "Mon Wed")
        type(R.id.absentMarkEditText, "0.5")
        click(R.id.saveButton)
        assertTrue(hud().endsWith(activity.getString(R.string.updatedSuccessfully)))
        assertEquals("Physics II", c.model.title)
        assertEquals("Mon Wed", c.model.days)
        assertEquals(0.5, c.model.absentMark, 0.0)
        // The course type was not edited, so saving the other fields keeps SUMMER.
        assertEquals(CourseTypeEnum.SUMMER, c.model.courseType)

        // Clears the first HUD so the next hud() reads the one caused by the switches.
        flush()
        // Each switch saves on its own with no Save press. Excuses turn on and registration turns
        // off. autoAcceptExcuses stays null because its switch was never touched, and the title
        // saved earlier is kept.
        click(R.id.allowExcusesSwitch)
        click(R.id.isRegistrationOnSwitch)
        assertTrue(hud().endsWith(activity.getString(R.string.updatedSuccessfully)))
        assertEquals(true, c.model.isExcuseEnabled)
        assertEquals(false, c.model.isRegistrationOpen)
        assertEquals(null, c.model.autoAcceptExcuses)
        assertEquals("Physics II", c.model.title)
    }

    @Test
    fun enrollingCodeShowsAsQrImageAndShares() {
        val me = newFacultyMember()
        val c = course(me, "Optics")
        openCourses(me)
        open(R.id.coursesRecyclerView, "Optics")
        assertEquals(c.model.enrollingCode, view<TextView>(R.id.enrollingCodeTextView).text.toString())
        // The QR dialog's share button is found by its visible text. The started intent is a
        // chooser whose EXTRA_INTENT carries the real ACTION_SEND.
        click(R.id.qrCodeButton)
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, activity.getString(R.string.share), View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.valnoren.fastattendance.my.package.name.provider", uri.authority)
        // The shared image is read back from the cache directory by the URI's last path segment
        // and decoded with ZXing. The decoded text must equal the course's enrolling code.
        val image = ImageIO.read(File(activity.cacheDir, uri.lastPathSegment!!))
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))))
        assertEquals(c.model.enrollingCode, decoded.text)
    }

    @Test
    fun longPressDeletesACourseAfterConfirming() {
        val me = newFacultyMember()
        course(me, "Geology")
        val kept = course(me, "History")
        openCourses(me)
        // A long press only asks: the list screen stays current and the dialog names the course.
        // After confirming, only Geology is gone, both from the list and from the server.
        longPress(row(R.id.coursesRecyclerView, "Geology"))
        assertTrue(current() is FacultyMemberCoursesFragment)
        assertTrue(dialogText().contains("Geology"))
        confirm()
        assertEquals(listOf("History"), rowTexts(R.id.coursesRecyclerView))
        assertEquals(listOf(kept), server.courses.filter { it.owner == me })
    }

    @Test
    fun studentsAreSearchedSortedAddedByCodeAndRemoved() {
        val me = newFacultyMember()
        val zed = newStudent().apply { name = "Zed"; universityId = "A-1" }
        val amy = newStudent().apply { name = "Amy"; universityId = "C-3" }
        val bob = newStudent().apply { name = "Bob"; universityId = "B-2" }
        val c = course(me, "Logic", zed, amy, bob)
        openStudents(me, "Logic")
        // The default order follows universityId (A-1 Zed, B-2 Bob, C-3 Amy). The name radio
        // button re-sorts the list alphabetically, and the count shows 3.
        assertEquals(listOf("Zed", "Bob", "Amy"), rowTexts(R.id.studentsRecyclerView))
        assertEquals("3", view<TextView>(R.id.countTextView).text.toString())
        view<RadioButton>(R.id.nameRadioButton).performClick()
        assertEquals(listOf("Amy", "Bob", "Zed"), rowTexts(R.id.studentsRecyclerView))
        // A query of "B" leaves only Bob. The query is then cleared so later checks see every
        // student.
        view<SearchView>(R.id.searchView).setQuery("B", false)
        assertEquals(listOf("Bob"), rowTexts(R.id.studentsRecyclerView))
        view<SearchView>(R.id.searchView).setQuery("", false)

        val dan = newStudent().apply { name = "Dan"; universityId = "D-4" }
        click(R.id.addButton)
        // Dan's pin code is read under the server lock and typed in as the code that adds him.
        type(R.id.enrollingCodeEditText, synchronized(server) { pinCode(dan) })
        click(R.id.addStudentButton)
        // After a successful add, the student is on the roster at once and the field is emptied
        // for the next entry.
        assertTrue(dan in c.students)
        assertEquals("", view<TextView>(R.id.enrollingCodeEditText).text.toString())
        click(R.id.backBarButton)
        // Back on the list the name sort still holds. Dan lands between Bob and Zed, and the count
        // rises to 4.
        assertEquals(listOf("Amy", "Bob", "Dan", "Zed"), rowTexts(R.id.studentsRecyclerView))
        assertEquals("4", view<TextView>(R.id.countTextView).text.toString())
        row(R.id.studentsRecyclerView, "Zed").performLongClick()
        // idle lets the confirmation alert appear before confirm looks for it.
        idle()
        confirm()
        assertEquals(listOf("Amy", "Bob", "Dan"), rowTexts(R.id.studentsRecyclerView))
        assertEquals("3", view<TextView>(R.id.countTextView).text.toString())
        assertEquals(setOf(amy, bob, dan), c.students.toSet())
    }

    @Test
    fun addingByAWrongOrRepeatedCodeShowsTheError() {
        val me = newFacultyMember()
        val ann = newStudent()
        val c = course(me, "Ethics", ann)
        openStudents(me, "Ethics")
        click(R.id.addButton)
        // First a code that matches no student, then the code of a student already in the course.
        // Both must raise the error dialog and leave the typed code in the field. The roster keeps
        // only ann.
        for (code in listOf("nope", synchronized(server) { pinCode(ann) })) {
            type(R.id.enrollingCodeEditText, code)
            click(R.id.addStudentButton)
            assertTrue(dialogText().startsWith(activity.getString(R.string.error)))
            ShadowDialog.getLatestDialog().dismiss()
            assertEquals(code, view<TextView>(R.id.enrollingCodeEditText).text.toString())
        }
        assertEquals(listOf(ann), c.students)
    }

    @Test
    fun studentProfileShowsItsChanges() {
        val me = newFacultyMember()
        val stu = newStudent().apply { name = "Old Name" }
        course(me, "Music", stu)
        // Registers a bearer token for the student, so a StudentApi client can change the profile
        // as that student. The server writes a change-log entry for the change.
        synchronized(server) { server.tokens["t-${stu.id}"] = stu }
        StudentApi(ApiClient().setBasePath(server.baseUrl).addDefaultHeader("Authorization", "Bearer t-${stu.id}"))
            .studentUpdateProfileAsync(UpdateStudentProfileModel().name("New Name"))
        // The profile update is asynchronous, so the test waits for the log entry before editing
        // it.
        waitUntil("change kept") { synchronized(server) { stu.log.isNotEmpty() } }
        // Pins the entry's time to 15:30 today, so the row's time text is known. Only the "
        // 15:30:00" suffix is compared, because the date part changes from day to day.
        synchronized(server) { stu.log[0].createdAt = DateTime.now().withTime(15, 30, 0, 0) }
        openStudents(me, "Music")
        open(R.id.studentsRecyclerView, "New Name")
        waitForScreen<FacultyMemberStudentProfileFragment>()
        assertEquals(stu.universityId, view<TextView>(R.id.idTextView).text.toString())
        assertEquals("Music", view<TextView>(R.id.courseTitleTextView).text.toString())
        click(R.id.changesInStudentProfileButton)
        waitForScreen<FacultyMemberStudentChangesFragment>()
        // The changes list shows the field's old value.
        assertEquals(listOf("Old Name"), rowTexts(R.id.studentsRecyclerView))
        assertTrue(texts(rows(R.id.studentsRecyclerView)[0]).any { it.endsWith(" 15:30:00") })
    }

    @Test
    fun leavingCourseAndStudentScreensBeforeTheyAnswerIsHarmless() {
        val me = newFacultyMember()
        course(me, "Logic", newStudent().apply { name = "Zed" })
        course(me, "Art")
        signIn(me)
        leaveBeforeAnswers { view<View>(R.id.coursesImageView).performClick() }
        click(R.id.coursesImageView)
        waitForScreen<FacultyMemberCoursesFragment>()
        // idle between the clicks lets the create screen appear, so createButton can be found.
        leaveBeforeAnswers { view<View>(R.id.addButton).performClick(); idle(); view<View>(R.id.createButton).performClick() }
        leaveBeforeAnswers { row(R.id.coursesRecyclerView, "Art").performLongClick(); alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        waitForScreen<FacultyMemberHomeFragment>()
        click(R.id.studentsImageView)
        waitForScreen<FacultyMemberCoursesFragment>()
        leaveBeforeAnswers { row(R.id.coursesRecyclerView, "Logic").performClick() }
        open(R.id.coursesRecyclerView, "Logic")
        waitForScreen<FacultyMemberCourseStudentsFragment>()
        leaveBeforeAnswers { view<View>(R.id.addButton).performClick(); idle(); view<View>(R.id.addStudentButton).performClick() }
        leaveBeforeAnswers { row(R.id.studentsRecyclerView, "Zed").performClick() }
        open(R.id.studentsRecyclerView, "Zed")
        leaveBeforeAnswers { view<View>(R.id.changesInStudentProfileButton).performClick() }
        click(R.id.backBarButton)
        waitForScreen<FacultyMemberCourseStudentsFragment>()
        leaveBeforeAnswers { row(R.id.studentsRecyclerView, "Zed").performLongClick(); alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        waitForScreen<FacultyMemberCoursesFragment>()
    }

    private fun openEnroll(student: User) {
        signIn(student)
        click(R.id.coursesImageView)
        click(R.id.addButton)
        waitForScreen<StudentEnrollInCourseFragment>()
    }

    @Test
    fun studentListsMyCoursesAndOpensOne() {
        val me = newStudent()
        // maxNumberOfExcuses is set on the model after creation and must show as the text "2".
        // Dance does not include me, so only Art is listed.
        course(newFacultyMember(), "Art", me).model.maxNumberOfExcuses(2)
        course(newFacultyMember(), "Dance")
        signIn(me)
        leaveBeforeAnswers { view<View>(R.id.coursesImageView).performClick() }
        waitForScreen<StudentHomeFragment>()
        click(R.id.coursesImageView)
        waitForScreen<StudentCoursesFragment>()
        assertEquals(listOf("Art"), rowTexts(R.id.coursesRecyclerView))
        open(R.id.coursesRecyclerView, "Art")
        waitForScreen<StudentCourseDetailFragment>()
        assertEquals("Art", view<TextView>(R.id.courseTitleTextView).text.toString())
        assertEquals("Dr Faculty", view<TextView>(R.id.facultyMemberTextView).text.toString())
        assertEquals("Sun", view<TextView>(R.id.courseDaysTextView).text.toString())
        assertEquals("2", view<TextView>(R.id.maximumNumberOfExcusesTextView).text.toString())
    }

    @Test
    fun studentEnrollsByTypedCodeAndSeesTheCourse() {
        val me = newStudent()
        val c = course(newFacultyMember(), "Poetry")
        openEnroll(me)
        // The code is typed in lower case and must still enroll the student.
        type(R.id.courseEnrollmentCodeEditText, c.model.enrollingCode.lowercase())
        click(R.id.submitButton)
        assertTrue(hud().endsWith(activity.getString(R.string.sent)))
        assertEquals(listOf(me), c.students)
        click(R.id.backBarButton)
        waitForScreen<StudentCoursesFragment>()
        assertEquals(listOf("Poetry"), rowTexts(R.id.coursesRecyclerView))
    }

    @Test
    fun enrollingWithAnEmptyWrongOrClosedCodeShowsWhy() {
        val me = newStudent()
        val closed = course(newFacultyMember(), "Closed").apply { model.isRegistrationOpen(false) }
        openEnroll(me)
        // Submitting an empty field shows the codeEmpty message.
        click(R.id.submitButton)
        assertTrue(dialogText().contains(activity.getString(R.string.codeEmpty)))
        // Each pair is a code to submit and the reason the dialog must give for refusing it.
        // Neither refusal may add a student to Closed.
        for ((code, why) in listOf("ZZZZZZZ" to "No course has the code ZZZZZZZ", closed.model.enrollingCode to "Registration in Closed is closed")) {
            type(R.id.courseEnrollmentCodeEditText, code)
            click(R.id.submitButton)
            assertTrue(dialogText().contains(why))
        }
        assertTrue(closed.students.isEmpty())
    }

    @Test
    fun scanningAsksForTheCameraThenFillsTheCode() {
        val me = newStudent()
        val c = course(newFacultyMember(), "Sculpture")
        openEnroll(me)
        click(R.id.qrCodeScanButton)
        // Without the permission, the scan button asks for CAMERA. Robolectric records both the
        // request and the system activity it starts.
        assertEquals(listOf(android.Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        click(R.id.qrCodeScanButton)
        click(R.id.qrCodeScanButton)
        // After the grant, the next started activity for result must be the QrCodeActivity
        // scanner.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrCodeActivity::class.java.name, scan.intent.component!!.className)
        // scannedText is set only while the scanner is built and set up, then reset to null so no
        // other test sees it. The scanner's result code and intent are fed back to the app's
        // activity as its result.
        QrCodeActivity.scannedText = c.model.enrollingCode
        val scanner = Robolectric.buildActivity(QrCodeActivity::class.java, scan.intent).setup().get()
        QrCodeActivity.scannedText = null
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        idle()
        // The returned text fills the code field, and submitting it enrolls me.
        assertEquals(c.model.enrollingCode, view<TextView>(R.id.courseEnrollmentCodeEditText).text.toString())
        click(R.id.submitButton)
        assertEquals(listOf(me), c.students)
    }
}
