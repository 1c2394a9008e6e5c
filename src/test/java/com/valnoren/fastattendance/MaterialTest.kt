package com.valnoren.fastattendance

import android.Manifest
import android.content.Intent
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.Course
import stubserver.MaterialItem
import stubserver.Part
import stubserver.drives
import stubserver.materials
import java.io.File

class MaterialTest : ClassroomTest() {

    private fun openMaterial(course: String) = openCourse(R.id.materialImageView, R.id.materialFilesButton, course)

    private fun addItem(course: Course, title: String, content: String): MaterialItem {
        val url = server.store(Part("file", "$title.pdf", "application/pdf", content.toByteArray()))
        return MaterialItem(CourseMaterialItemOutputModel().id(server.nextId()).title(title).extention("pdf").url(url).createdAt(DateTime.now()), course)
            .also { materials.add(it) }
    }

    private fun dialogEditText(v: View = alert().window!!.decorView): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { dialogEditText(g.getChildAt(it)) } }

    /** The text a chooser started by the app shares. */
    private fun sharedText(): String? = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    @Test
    fun facultyUploadsALocalFileWithProgressThenRenamesSharesAndDeletesIt() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        signIn(fm)
        openMaterial("Algebra")
        waitForScreen<FacultyMemberMaterialListFragment>()
        click(R.id.addButton)
        val form = waitForScreen<FacultyMemberCreateMaterialItemFragment>()

        click(R.id.uploadButton)
        assertTrue(dialogText().contains(activity.getString(R.string.noFileSelected)))
        click(R.id.chooseFileButton)
        chooseItem(activity.getString(R.string.localFiles))
        assertTrue(form.dialog!!.isShowing)
        // The picker lists the device's /mnt; picking a file there hands its path to the app.
        val notes = File(activity.cacheDir, "notes.pdf").apply { writeText("chapter one") }
        val picked = form.dialog!!.javaClass.getDeclaredField("callbacks").apply { isAccessible = true }.get(form.dialog) as DialogSelectionListener
        picked.onSelectedFilePaths(arrayOf(notes.path))
        assertEquals("notes.pdf", view<Button>(R.id.chooseFileButton).text.toString())
        type(R.id.materialItemTitleEditText, "Chapter 1")
        val progress = view<ProgressBar>(R.id.progressBar)
        click(R.id.uploadButton)

        waitUntil("list again") { current() is FacultyMemberMaterialListFragment }
        assertEquals(100, progress.progress)
        val item = materials.single { it.course == course }.model
        assertEquals("pdf", item.extention)
        assertEquals("chapter one", String(server.files[item.url.substringAfter("/files/")]!!.second))
        waitUntil("listed") { rowTexts(R.id.courseMaterialRecyclerView).any { it.contains("Chapter 1") } }

        row(R.id.courseMaterialRecyclerView, "Chapter 1").performLongClick()
        chooseItem(activity.getString(R.string.edit))
        dialogEditText()!!.setText("Chapter One")
        press()
        waitUntil("renamed") { item.title == "Chapter One" && rowTexts(R.id.courseMaterialRecyclerView).any { it.contains("Chapter One") } }

        row(R.id.courseMaterialRecyclerView, "Chapter One").performLongClick()
        chooseItem(activity.getString(R.string.share))
        assertEquals(item.url, sharedText())

        row(R.id.courseMaterialRecyclerView, "Chapter One").performLongClick()
        chooseItem(activity.getString(R.string.delete))
        waitUntil("deleted") { rows(R.id.courseMaterialRecyclerView).isEmpty() }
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
        waitUntil("drive") { GoUniDriveManager.getInstance(activity.applicationContext).userDrive != null }

        click(R.id.chooseFileButton)
        chooseItem(activity.getString(R.string.goUniDrive))
        waitForScreen<SelectionFragment<*>>()
        row(R.id.selectionRecyclerView, "(ppt) slides.ppt").performClick()
        idle()
        assertEquals("(ppt) slides.ppt", view<Button>(R.id.chooseFileButton).text.toString())
        type(R.id.materialItemTitleEditText, "Week 2 slides")
        click(R.id.uploadButton)

        waitUntil("listed") { current() is FacultyMemberMaterialListFragment && rowTexts(R.id.courseMaterialRecyclerView).any { it.contains("Week 2 slides") } }
        val item = materials.single { it.course == course }.model
        assertEquals(url, item.url)
        assertEquals("ppt", item.extention)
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
        waitUntil("material") { rows(R.id.courseMaterialRecyclerView).size == 1 }
        assertTrue(rowTexts(R.id.courseMaterialRecyclerView)[0].contains("Lab rules"))
        assertEquals(View.GONE, view<View>(R.id.addButton).visibility)
    }

    @Test
    fun viewerDownloadsTheFileIntoTheCacheOpensAndSharesIt() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        val student = newStudent().also { course.students.add(it) }
        val item = addItem(course, "Syllabus", "week one: sets").model
        signIn(student)
        openMaterial("Algebra")
        waitUntil("material") { rows(R.id.courseMaterialRecyclerView).size == 1 }
        row(R.id.courseMaterialRecyclerView, "Syllabus").performClick()
        waitForScreen<MaterialItemViewerFragment>()

        waitUntil("downloaded") { view<View>(R.id.openButton).visibility == View.VISIBLE }
        val cached = File(activity.cacheDir, item.url.substringAfterLast('/'))
        assertEquals("week one: sets", cached.readText())
        click(R.id.openButton)
        val open = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        assertEquals("week one: sets", activity.contentResolver.openInputStream(open.data!!)!!.use { String(it.readBytes()) })
        click(R.id.shareButton)
        assertEquals(item.url, sharedText())
    }
}
