/*
 * Robolectric tests of the poll screens, run against an in-process stub server whose `polls`,
 * `files`, `activities` and `requests` hold what the app sent. Each test seeds courses, polls and
 * votes on `server`, signs in a faculty member or a student, and moves through the app by
 * clicking. It then checks both the rows the screens show and what the stub server recorded. The
 * private helpers write votes straight into the stub's state and enrol students, so no request is
 * needed to set them up.
 */
package com.valnoren.fastattendance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valnoren.fastattendance.facultymember.poll.FacultyMemberCreatePollFragment
import com.valnoren.fastattendance.facultymember.poll.FacultyMemberPollDetailFragment
import com.valnoren.fastattendance.facultymember.poll.FacultyMemberPollsFragment
import com.valnoren.fastattendance.facultymember.poll.FacultyMemberStudentVotesFragment
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment
import com.valnoren.fastattendance.student.poll.StudentPollDetailFragment
import com.valnoren.fastattendance.student.poll.StudentPollsFragment
import io.swagger.client.model.ActivityOutputModel
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Course
import stubserver.User
import stubserver.newPoll
import stubserver.polls
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class PollTest : ClassroomTest() {

    /**
     * Opens a faculty member's poll list by passing `openCourse` the two button ids and the course
     * title.
     */
    private fun openPolls(course: String) = openCourse(R.id.materialImageView, R.id.pollsButton, course)

    private fun vote(poll: stubserver.Poll, student: User, option: Int) {
        // Writes the vote straight into the stub poll's map: the option's id, paired with the
        // current time. `option` indexes `model.options`, so 0 is the first option and an index
        // past the end throws. Because the map is keyed by student, a second call for the same
        // student replaces the first vote.
        poll.votes[student] = poll.model.options[option].id to DateTime.now()
    }

    /**
     * Makes `count` new students and adds each to the course, returning them in creation order.
     * Destructuring such as `val (ann, bob, cal)` relies on that order, and a `count` of 0 gives
     * an empty list.
     */
    private fun enrolled(course: Course, count: Int) = (1..count).map { newStudent().also { course.students.add(it) } }

    @Test
    fun facultyListsACoursesPollsAndDeletesOneWithALongPress() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        // There are two Algebra polls, one of them closed, and a third poll in another course. The
        // expected count of 2 therefore shows that the list is filtered by course and that closed
        // polls are still listed.
        server.newPoll(course, "Quiz on Monday?", listOf("Yes", "No"))
        server.newPoll(course, "Field trip?", listOf("Yes", "No"), open = false)
        server.newPoll(server.newCourse(fm) { it.title("Other") }, "Elsewhere", listOf("A", "B"))
        signIn(fm)
        openPolls("Algebra")
        waitForScreen<FacultyMemberPollsFragment>()
        waitUntil("polls") { rowTexts(R.id.pollsRecyclerView).size == 2 }

        longPress(row(R.id.pollsRecyclerView, "Quiz on Monday?"))
        // A long press alone must leave the list in place; `press()` then confirms before any row
        // goes.
        assertTrue(current() is FacultyMemberPollsFragment)
        press()
        waitUntil("deleted") { rowTexts(R.id.pollsRecyclerView).size == 1 }
        assertTrue(rowTexts(R.id.pollsRecyclerView)[0].contains("Field trip?"))
        // Checks the stub server too, not only the screen: only the closed poll is left for this
        // course.
        assertEquals(listOf("Field trip?"), polls.filter { it.course == course }.map { it.model.description })
    }

    @Test
    fun facultyCreatesAPollWithThreeOptionsAndAnImageForTwoCourses() {
        val fm = newFacultyMember()
        val algebra = server.newCourse(fm) { it.title("Algebra") }
        val physics = server.newCourse(fm) { it.title("Physics") }
        // Chemistry is chosen later and then removed by its close button, so it must not receive a
        // poll.
        server.newCourse(fm) { it.title("Chemistry") }
        val students = enrolled(algebra, 2)
        signIn(fm)
        openPolls("Algebra")
        click(R.id.createPollButton)
        waitForScreen<FacultyMemberCreatePollFragment>()

        type(R.id.descriptionEditText, "Which day for the quiz?")
        // Three options are typed below, so `option3` has to be made available by one click on
        // `addButton`.
        click(R.id.addButton)
        listOf("Monday", "Tuesday", "Friday").forEachIndexed { i, text -> type(listOf(R.id.option1, R.id.option2, R.id.option3)[i], text) }
        click(R.id.chooseCoursesButton)
        listOf("Algebra", "Physics", "Chemistry").forEach { chooseItem(it) }
        press()
        // `press()` confirms the multi-choice, which gives one row per chosen course.
        assertEquals(3, rowTexts(R.id.coursesRecyclerView).size)
        // A course's close button removes its row.
        row(R.id.coursesRecyclerView, "Chemistry").findViewById<View>(R.id.closeButton).performClick()
        assertEquals(listOf("Algebra", "Physics"), rowTexts(R.id.coursesRecyclerView))

        click(R.id.chooseImagesButton)
        // Writes a real 4×4 PNG into the cache directory, so its byte length can be compared with
        // the upload at the end.
        val image = File(activity.cacheDir, "room.png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        // The image button must have started a `GET_CONTENT` picker for a result. It is answered
        // with the file's URI, and `idle()` lets the main looper deliver that result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle()
        assertEquals(1, rowTexts(R.id.imagesRecyclerView).size)

        click(R.id.createButton)
        waitUntil("poll list again") { current() is FacultyMemberPollsFragment }
        // One poll per remaining course, so with Chemistry removed exactly two are expected.
        val made = polls.filter { it.course == algebra || it.course == physics }
        assertEquals(2, made.size)
        made.forEach { p ->
            assertEquals("Which day for the quiz?", p.model.description)
            assertEquals(listOf("Monday", "Tuesday", "Friday"), p.model.options.map { it.text })
            assertEquals(1, p.model.meidaItems.size)
        }
        // The part of `mediaUrl` after "/files/" is the key into `server.files`, whose pair holds
        // the bytes second. Equal sizes mean the whole file was uploaded.
        assertEquals(image.length().toInt(), server.files[made[0].model.meidaItems[0].mediaUrl.substringAfter("/files/")]!!.second.size)
        // Each student enrolled in Algebra must get a `POLL` activity as their first entry.
        students.forEach { s -> assertEquals(ActivityOutputModel.TypeEnum.POLL, server.activities[s.id]!![0].type) }
        waitUntil("new poll listed") { rowTexts(R.id.pollsRecyclerView).any { it.contains("Which day for the quiz?") } }
    }

    @Test
    fun creatingAPollNeedsADescriptionACourseAndEveryOption() {
        val fm = newFacultyMember()
        server.newCourse(fm) { it.title("Algebra") }
        signIn(fm)
        openPolls("Algebra")
        click(R.id.createPollButton)
        waitForScreen<FacultyMemberCreatePollFragment>()

        // The checks run in a fixed order: first an empty description, then no course, then an
        // empty option. Each click reports only the first rule that fails.
        click(R.id.createButton)
        assertTrue(dialogText().contains(activity.getString(R.string.broadcastMessageIsEmpty)))
        type(R.id.descriptionEditText, "Quiz?")
        click(R.id.createButton)
        assertTrue(dialogText().contains(activity.getString(R.string.pleaseSelectCourses)))
        click(R.id.chooseCoursesButton)
        chooseItem("Algebra")
        press()
        // Only `option1` is filled, so the empty second option triggers the third message.
        type(R.id.option1, "Yes")
        click(R.id.createButton)
        assertTrue(dialogText().contains(activity.getString(R.string.optionTextEmpty)))
        // No `CreateBulkPoll` request was made, so a failed check stops before anything is sent.
        assertTrue(server.requests.none { it.contains("CreateBulkPoll") })
    }

    @Test
    fun facultySeesVotesAndPercentagesClosesThePollAndSeesWhoVoted() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        val poll = server.newPoll(course, "Quiz day?", listOf("Monday", "Tuesday"))
        // The destructuring needs exactly three students, in the order `enrolled` made them.
        val (ann, bob, cal) = enrolled(course, 3)
        ann.name = "Ann"; bob.name = "Bob"; cal.name = "Cal"
        vote(poll, ann, 0); vote(poll, bob, 0); vote(poll, cal, 1)
        signIn(fm)
        openPolls("Algebra")
        waitUntil("polls") { rowTexts(R.id.pollsRecyclerView).size == 1 }
        row(R.id.pollsRecyclerView, "Quiz day?").performClick()
        waitForScreen<FacultyMemberPollDetailFragment>()
        waitUntil("results") { rowTexts(R.id.pollOptionsRecyclerView).size == 2 }

        assertEquals("3", view<TextView>(R.id.numberOfVotesTextView).text.toString())
        // With 2 of 3 votes, Monday shows 66% (2/3 is 66.67, cut down rather than rounded up).
        // Tuesday has 1 of 3 and shows 33%.
        assertEquals(listOf("Monday 66%", "Tuesday 33%"), rowTexts(R.id.pollOptionsRecyclerView))
        view<Switch>(R.id.pollSwitch).performClick()
        // The switch click must reach the server, so the test waits on the stub poll's `isOpen`
        // rather than on the view.
        waitUntil("closed") { poll.model.isOpen == false }
        view<Switch>(R.id.showPollResultsSwitch).performClick()
        waitUntil("always shows results") { poll.model.allwaysShowResults == true }
        // Turning on "always show results" must not reopen the poll that was just closed.
        assertEquals(false, poll.model.isOpen)

        row(R.id.pollOptionsRecyclerView, "Monday").performClick()
        waitForScreen<FacultyMemberStudentVotesFragment>()
        waitUntil("voters") { rowTexts(R.id.votesRecyclerView).size == 2 }
        // Only Monday's voters are listed, Ann then Bob.
        assertEquals(listOf("Ann", "Bob"), rows(R.id.votesRecyclerView).map { it.findViewById<TextView>(R.id.titleTextView).text.toString() })
    }

    @Test
    fun studentVotesSeesResultsOnlyOnceClosedAndOpensThePollsImages() {
        val fm = newFacultyMember()
        val course = server.newCourse(fm) { it.title("Algebra") }
        val open = server.newPoll(course, "Quiz day?", listOf("Monday", "Tuesday"))
        val closed = server.newPoll(course, "Trip?", listOf("Yes", "No"), open = false)
        // The closed poll gets one media item whose URL points under the stub server's /files/
        // path; this backs the attachment viewer opened at the end.
        closed.model.addMeidaItemsItem(io.swagger.client.model.PollMediaItemOutputModel().id(1L).mediaUrl("${server.baseUrl}/files/none.png"))
        val (me, other) = enrolled(course, 2)
        // One vote for "No" on the closed poll sets its results to 0% and 100% below.
        vote(closed, other, 1)
        signIn(me)
        click(R.id.materialImageView)
        click(R.id.pollsButton)
        waitUntil("courses") { rowTexts(R.id.coursesRecyclerView).size == 1 }
        row(R.id.coursesRecyclerView, "Algebra").performClick()
        waitForScreen<StudentPollsFragment>()
        waitUntil("polls") { rowTexts(R.id.pollsRecyclerView).size == 2 }

        row(R.id.pollsRecyclerView, "Quiz day?").performClick()
        waitForScreen<StudentPollDetailFragment>()
        waitUntil("options") { rowTexts(R.id.pollOptionsRecyclerView).size == 2 }
        // For an open poll the student sees no vote count, and below, no percentages.
        assertEquals(View.GONE, view<View>(R.id.numberOfVotesLinearLayout).visibility)
        row(R.id.pollOptionsRecyclerView, "Tuesday").performClick()
        waitUntil("vote") { open.votes[me]?.first == open.model.options[1].id }
        // The chosen row's selection image must come from `R.drawable.selected`, as read through
        // Robolectric's drawable shadow.
        waitUntil("choice shown") { shadowOf(row(R.id.pollOptionsRecyclerView, "Tuesday").findViewById<ImageView>(R.id.selectionImageView).drawable).createdFromResId == R.drawable.selected }
        assertEquals(listOf("Monday", "Tuesday"), rowTexts(R.id.pollOptionsRecyclerView))
        click(R.id.backBarButton)

        row(R.id.pollsRecyclerView, "Trip?").performClick()
        // Both polls have two options, so a row count alone could still match the previous screen.
        // Checking `pollId` makes sure the closed poll's screen is the one shown.
        waitUntil("closed poll") { (current() as? StudentPollDetailFragment)?.pollId == closed.model.id && rowTexts(R.id.pollOptionsRecyclerView).size == 2 }
        assertEquals(View.VISIBLE, view<View>(R.id.numberOfVotesLinearLayout).visibility)
        // 0 of 1 vote gives 0% and 1 of 1 gives 100%.
        assertEquals(listOf("Yes 0%", "No 100%"), rowTexts(R.id.pollOptionsRecyclerView))
        row(R.id.pollOptionsRecyclerView, "Yes").performClick()
        assertTrue(dialogText().contains(activity.getString(R.string.poll_ended)))
        // Voting on a closed poll only shows `poll_ended`; no vote is stored for this student.
        assertTrue(closed.votes[me] == null)
        // Dismissed so that the next `getLatestDialog` returns the attachment viewer and not this
        // message.
        ShadowDialog.getLatestDialog().dismiss()

        click(R.id.viewAttachmentButton)
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        // One media item gives a pager with exactly one page.
        assertEquals(1, findPager(viewer.window!!.decorView)!!.adapter!!.count)
    }

    @Test
    fun leavingThePollsOrAPollBeforeItsAnswerComesIsHarmless() {
        val course = server.newCourse(newFacultyMember()) { it.title("Algebra") }
        server.newPoll(course, "Quiz day?", listOf("Monday", "Tuesday"))
        signIn(enrolled(course, 1)[0])
        click(R.id.materialImageView)
        click(R.id.pollsButton)
        waitUntil("courses") { rowTexts(R.id.coursesRecyclerView).size == 1 }
        leaveBeforeAnswers { row(R.id.coursesRecyclerView, "Algebra").performClick() }
        waitForScreen<StudentCoursesFragment>()
        row(R.id.coursesRecyclerView, "Algebra").performClick()
        waitForScreen<StudentPollsFragment>()
        waitUntil("polls") { rowTexts(R.id.pollsRecyclerView).size == 1 }
        leaveBeforeAnswers { row(R.id.pollsRecyclerView, "Quiz day?").performClick() }
        waitForScreen<StudentPollsFragment>()
        row(R.id.pollsRecyclerView, "Quiz day?").performClick()
        waitForScreen<StudentPollDetailFragment>()
        waitUntil("options") { rowTexts(R.id.pollOptionsRecyclerView).size == 2 }
        leaveBeforeAnswers { row(R.id.pollOptionsRecyclerView, "Tuesday").performClick() }
        waitForScreen<StudentPollsFragment>()
    }

    /**
     * A depth-first search that returns `v` itself if it is a `ViewPager`, otherwise the first
     * pager in its children in order. It returns null when no pager is found.
     */
    private fun findPager(v: View): ViewPager? = v as? ViewPager
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPager(g.getChildAt(it)) } }
}
