/*
 * Runs the course material screens end to end against the stub server, for both faculty members
 * and students. Each test seeds courses, users, files and material items into the server's shared
 * state (server, materials, drives), signs in, drives the UI with the base class's helpers, and
 * then checks both what the screen shows and what the server holds. oneDownload stands up a raw
 * one-shot socket server, so a test can hold back a download's answer or send a body shorter than
 * its declared length. pickLocalFile and sharedText reach past dialogs and choosers to act on them
 * or read them directly.
 */
package com.valnoren.fastattendance

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.github.angads25.filepicker.controller.DialogSelectionListener
import com.valnoren.fastattendance.facultymember.material.FacultyMemberCreateMaterialItemFragment
import com.valnoren.fastattendance.facultymember.material.FacultyMemberMaterialListFragment
import com.valnoren.fastattendance.facultymember.material.MaterialItemViewerFragment
import com.valnoren.fastattendance.facultymember.material.StudentMaterialListFragment
import com.valnoren.fastattendance.managers.GoUniDriveManager
import com.valnoren.fastattendance.shared.SelectionFragment
import io.swagger.client.model.CourseMaterialItemOutputModel
import io.swagger.client.model.UserDriveItemOutputModel
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Course
import stubserver.MaterialItem
import stubserver.Part
import stubserver.drives
import stubserver.materials
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

class MaterialTest : ClassroomTest() {

    /**
     * Opens the material of the course titled [course] by passing the home screen's material
     * image, the files button and the title to openCourse.
     */
    private fun openMaterial(course: String) = openCourse(R.id.materialImageView, R.id.materialFilesButton, course)

    /**
     * By default the content is stored on the server as a PDF part and its URL is used; a caller
     * can pass a URL from oneDownload instead, and then nothing is stored for the item.
     */
    private fun addItem(course: Course, title: String, content: String,
                        url: String = server.store(Part("file", "$title.pdf", "application/pdf", content.toByteArray()))): MaterialItem {
        // Appending to materials is what makes the server list the item for that course; the id
        // comes from the server's counter and the creation time is the current time.
        return MaterialItem(CourseMaterialItemOutputModel().id(server.nextId()).title(title).extention("pdf").url(url).createdAt(DateTime.now()), course)
            .also { materials.add(it) }
    }

    /**
     * Depth-first search of the newest alert's view tree: it returns the first EditText found, or
     * null when there is none.
     */
    private fun dialogEditText(v: View = alert().window!!.decorView): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { dialogEditText(g.getChildAt(it)) } }

    /** A server for one download: once [answer] holds it sends [response] to the first request, then closes. */
    private fun oneDownload(response: String, answer: () -> Boolean = { true }): String {
        // Port 0 lets the system pick a free port, which then shows up in the returned URL.
        val socket = ServerSocket(0)
        thread(isDaemon = true) {
            // The request is not parsed: one read of up to 8192 bytes swallows it. The server then
            // polls answer every 5 ms and writes the raw response, and both `use` blocks close the
            // connection and the listening socket, so a second request is never served.
            socket.use { it.accept().use { c -> c.getInputStream().read(ByteArray(8192)); while (!answer()) Thread.sleep(5); c.getOutputStream().write(response.toByteArray()) } }
        }
        // The last path segment is the port plus ".pdf", for example 40123.pdf, so each such
        // server gives the viewer a distinct cache file name.
        return "http://localhost:${socket.localPort}/files/${socket.localPort}.pdf"
    }

    /** On the new item screen [form], picks [file] through the local file picker, which lists the device's /mnt. */
    private fun pickLocalFile(form: FacultyMemberCreateMaterialItemFragment, file: File) {
        click(R.id.chooseFileButton)
        chooseItem(activity.getString(R.string.localFiles))
        assertTrue(form.dialog!!.isShowing)
        // The picker's UI lists /mnt, not the cache dir where the test file lives, so the dialog's
        // private callbacks field is read by reflection and called as if the user had picked the
        // file.
        val picked = form.dialog!!.javaClass.getDeclaredField("callbacks").apply { isAccessible = true }.get(form.dialog) as DialogSelectionListener
        picked.onSelectedFilePaths(arrayOf(file.path))
    }

    /** The text a chooser started by the app shares. */
    private fun sharedText(): String? = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun facultyUploadsALocalFileWithProgressThenRenamesSharesAndDeletesIt() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        // Reading the local file needs READ_EXTERNAL_STORAGE, so it is granted before the upload
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        signIn(fm)
        openMaterial("Algebra")
        waitForScreen<FacultyMemberMaterialListFragment>()
        click(R.id.addButton)
        val form = waitForScreen<FacultyMemberCreateMaterialItemFragment>()

        // Uploading before a file is chosen must show the noFileSelected message rather than send
        // anything.
        click(R.id.uploadButton)
        assertTrue(dialogText().contains(activity.getString(R.string.noFileSelected)))
        pickLocalFile(form, File(activity.cacheDir, "notes.pdf").apply { writeText("chapter one") })
        assertEquals("notes.pdf", view<Button>(R.id.chooseFileButton).text.toString())
        type(R.id.materialItemTitleEditText, "Chapter 1")
        val progress = view<ProgressBar>(R.id.progressBar)
        click(R.id.uploadButton)

        waitUntil("list again") { current() is FacultyMemberMaterialListFragment }
        // The progress bar is captured before the upload because the form is gone once the list
        // shows again.
        assertEquals(100, progress.progress)
        val item = materials.single { it.course == course }.model
        assertEquals("pdf", item.extention)
        // Server files are keyed by the URL part after "/files/", and the pair's second value
        // holds the stored bytes.
        assertEquals("chapter one", String(server.files[item.url.substringAfter("/files/")]!!.second))
        waitUntil("listed") { rowTexts(R.id.courseMaterialRecyclerView).any { it.contains("Chapter 1") } }

        longPress(row(R.id.courseMaterialRecyclerView, "Chapter 1"))
        assertTrue(current() is FacultyMemberMaterialListFragment)
        chooseItem(activity.getString(R.string.edit))
        dialogEditText()!!.setText("Chapter One")
        press()
        // Both the server's model and the listed row must show the new title before the rename
        // counts as done.
        waitUntil("renamed") { item.title == "Chapter One" && rowTexts(R.id.courseMaterialRecyclerView).any { it.contains("Chapter One") } }

        row(R.id.courseMaterialRecyclerView, "Chapter One").performLongClick()
        chooseItem(activity.getString(R.string.share))
        assertEquals(item.url, sharedText())

        row(R.id.courseMaterialRecyclerView, "Chapter One").performLongClick()
        chooseItem(activity.getString(R.string.delete))
        waitUntil("deleted") { rows(R.id.courseMaterialRecyclerView).isEmpty() }
        // Deleting must remove the item from the server's list as well as from the screen.
        assertTrue(materials.none { it.course == course })
    }

    @Test
    fun facultyAddsAFileFromTheirDrive() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        val url = server.store(Part("file", "slides.ppt", null, "slides".toByteArray()))
        drives[fm.id] = mutableListOf(UserDriveItemOutputModel().id(server.nextId()).name("slides.ppt").extention("ppt").url(url))
        signIn(fm)
        openMaterial("Algebra")
        click(R.id.addButton)
        waitForScreen<FacultyMemberCreateMaterialItemFragment>()
        // The drive manager loads the drive asynchronously, so the chooser only has entries once
        // userDrive is set.
        waitUntil("drive") { GoUniDriveManager.getInstance(activity.applicationContext).userDrive != null }

        click(R.id.chooseFileButton)
        chooseItem(activity.getString(R.string.goUniDrive))
        waitForScreen<SelectionFragment<*>>()
        // Drive rows are labelled "(extension) name", and the chosen file's label is copied onto
        // the choose button.
        row(R.id.selectionRecyclerView, "(ppt) slides.ppt").performClick()
        idle()
        assertEquals("(ppt) slides.ppt", view<Button>(R.id.chooseFileButton).text.toString())
        type(R.id.materialItemTitleEditText, "Week 2 slides")
        click(R.id.uploadButton)

        waitUntil("listed") { current() is FacultyMemberMaterialListFragment && rowTexts(R.id.courseMaterialRecyclerView).any { it.contains("Week 2 slides") } }
        val item = materials.single { it.course == course }.model
        assertEquals(url, item.url)
        assertEquals("ppt", item.extention)
        // A drive file is reused through its existing URL, so no UploadMaterialFile request may
        // reach the server.
        assertTrue(server.requests.none { it.contains("UploadMaterialFile") })
    }

    @Test
    fun studentSeesTheMaterialOfTheChosenCourseOnly() {
        val fm = newFacultyMember()
        val algebra = server.newCourse(fm) { it.title("Algebra") }
        val physics = server.newCourse(fm) { it.title("Physics") }
        val student = newStudent().also { algebra.students.add(it); physics.students.add(it) }
        addItem(algebra, "Syllabus", "a")
        addItem(algebra, "Chapter 1", "b")
        addItem(physics, "Lab rules", "c")
        signIn(student)
        openMaterial("Physics")
        waitForScreen<StudentMaterialListFragment>()
        // Only the one Physics item is expected, which proves the two Algebra items are filtered
        // out.
        waitUntil("material") { rows(R.id.courseMaterialRecyclerView).size == 1 }
        assertTrue(rowTexts(R.id.courseMaterialRecyclerView)[0].contains("Lab rules"))
        // Students can only read material, so the add button is hidden from them.
        assertEquals(View.GONE, view<View>(R.id.addButton).visibility)

        // A long press opens only the row's dialog; leaving a course's material before it loads is harmless.
        longPress(row(R.id.courseMaterialRecyclerView, "Lab rules"))
        assertTrue(current() is StudentMaterialListFragment && alert().isShowing)
        alert().dismiss()
        click(R.id.backBarButton)
        leaveBeforeAnswers { row(R.id.coursesRecyclerView, "Algebra").performClick() }
        waitUntil("courses") { rowTexts(R.id.coursesRecyclerView).isNotEmpty() }
    }

    @Test
    fun leavingTheListTheViewerOrAnUploadBeforeItsAnswerIsHarmless() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        // The response is held back while callsHeld is true, so the list can be left before this
        // download answers.
        val url = oneDownload("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nnotes") { !callsHeld }
        // The empty content is never stored because the URL points at the one-shot server, which
        // serves the 5-byte body itself.
        addItem(course, "Notes", "", url)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        signIn(fm)
        click(R.id.materialImageView)
        click(R.id.materialFilesButton)
        waitUntil("courses") { rowTexts(R.id.coursesRecyclerView).isNotEmpty() }
        leaveBeforeAnswers { row(R.id.coursesRecyclerView, "Algebra").performClick() }
        waitUntil("courses again") { rowTexts(R.id.coursesRecyclerView).isNotEmpty() }
        row(R.id.coursesRecyclerView, "Algebra").performClick()
        waitUntil("listed") { current() is FacultyMemberMaterialListFragment && rowTexts(R.id.courseMaterialRecyclerView).isNotEmpty() }

        leaveBeforeAnswers { row(R.id.courseMaterialRecyclerView, "Notes").performClick() }
        // The download finishes after the screen is left: the cache file reaches the 5 bytes of
        // Content-Length, and no dialog stays showing.
        waitUntil("downloaded") { File(activity.cacheDir, url.substringAfterLast('/')).length() == 5L && ShadowDialog.getShownDialogs().none { it.isShowing } }

        click(R.id.addButton)
        pickLocalFile(waitForScreen(), File(activity.cacheDir, "notes.pdf").apply { writeText("chapter one") })
        type(R.id.materialItemTitleEditText, "Chapter 1")
        leaveBeforeAnswers { view<View>(R.id.uploadButton).performClick() }
        // The upload still reaches the server after the form was left before its answer.
        waitUntil("uploaded") { materials.any { it.course == course && it.model.title == "Chapter 1" } }
        settle()
        assertTrue(current() is FacultyMemberMaterialListFragment)
    }

    @Test
    fun viewerDownloadsTheFileIntoTheCacheOpensAndSharesIt() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        val student = newStudent().also { course.students.add(it) }
        val item = addItem(course, "Syllabus", "week one: sets").model
        // Content-Length promises 1000 bytes but only 13 are sent before the socket closes, so
        // this download breaks off part way.
        val broken = addItem(course, "Week 2", "", oneDownload("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nweek two: rel")).model
        signIn(student)
        openMaterial("Algebra")
        waitUntil("material") { rows(R.id.courseMaterialRecyclerView).size == 2 }

        // A download broken off part way leaves no file that the next visit would open as the cached one.
        row(R.id.courseMaterialRecyclerView, "Week 2").performClick()
        waitUntil("failed") { dialogText().contains(activity.getString(R.string.error)) }
        // No partial file may stay under the name that the viewer would later open as cached.
        assertFalse(File(activity.cacheDir, broken.url.substringAfterLast('/')).exists())
        alert().dismiss()
        click(R.id.backBarButton)
        row(R.id.courseMaterialRecyclerView, "Syllabus").performClick()
        waitForScreen<MaterialItemViewerFragment>()

        waitUntil("downloaded") { view<View>(R.id.openButton).visibility == View.VISIBLE }
        // The cache file is named after the last segment of the item's URL.
        val cached = File(activity.cacheDir, item.url.substringAfterLast('/'))
        assertEquals("week one: sets", cached.readText())
        click(R.id.openButton)
        // The open action also goes through a chooser, so the VIEW intent is read from
        // EXTRA_INTENT.
        val open = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        // The content URI handed to the viewer app must resolve to the downloaded bytes.
        assertEquals("week one: sets", activity.contentResolver.openInputStream(open.data!!)!!.use { String(it.readBytes()) })
        click(R.id.shareButton)
        assertEquals(item.url, sharedText())
    }
}
