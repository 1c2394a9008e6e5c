/*
 * End-to-end Robolectric tests of the communication screens: broadcasts with images, comments,
 * recipients and readers, private conversations, and chat groups, for both faculty members and
 * students. Each test first builds data directly in the stub server under the server's lock. It
 * then signs in, drives the screens by clicks and typing, and waits until both the server's
 * records and the shown rows match. Helpers at the end build courses, broadcasts, comments,
 * conversations and messages, and reach the communication menu or the broadcast list from the
 * home. Several tests leave a screen before its request is answered and expect to land back on the
 * previous screen.
 */
package com.valnoren.fastattendance

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valnoren.fastattendance.facultymember.communication.FacultyMemberCommunicationMenuFragment
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastDetailFragment
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastMessagesFragment
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastRecipientFragment
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberResendBroadcastFragment
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberSendBroadcastFragment
import com.valnoren.fastattendance.facultymember.communication.chat.FacultyMemberChatFragment
import com.valnoren.fastattendance.facultymember.communication.chat.FacultyMemberChatGroupsFragment
import com.valnoren.fastattendance.facultymember.communication.chat.FacultyMemberCreateChatGroupFragment
import com.valnoren.fastattendance.facultymember.communication.privatemessages.FacultyMemberConversationsFragment
import com.valnoren.fastattendance.facultymember.communication.privatemessages.FacultyMemberPrivateMessageFragment
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.students.FacultyMemberCourseStudentsFragment
import com.valnoren.fastattendance.facultymember.students.FacultyMemberStudentProfileFragment
import com.valnoren.fastattendance.managers.ChatManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.student.communication.StudentCommunicationMenuFragment
import com.valnoren.fastattendance.student.communication.broadcast.StudentBroadcastMessagesFragment
import com.valnoren.fastattendance.student.communication.privatemessages.StudentConversationsFragment
import com.valnoren.fastattendance.student.communication.privatemessages.StudentPrivateMessageFragment
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment
import io.swagger.client.model.ActivityOutputModel.TypeEnum
import io.swagger.client.model.BroadcastMessageCommentViewModel
import io.swagger.client.model.ChatGroupViewModel
import io.swagger.client.model.ChatMessageViewModel
import io.swagger.client.model.MessageViewModel
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.Broadcast
import stubserver.ChatGroup
import stubserver.Conversation
import stubserver.Course
import stubserver.Part
import stubserver.User
import stubserver.broadcasts
import stubserver.chatGroups
import stubserver.conversations

class CommunicationTest : MessagingTestBase() {

    @Test
    fun facultyMemberSendsABroadcastWithAnImageToTwoCoursesThenDeletesOne() {
        val fm = newFacultyMember()
        val math = course(fm, "Math", newStudent())
        course(fm, "Physics", newStudent())
        openBroadcasts(fm)
        click(R.id.composeButton)
        waitForScreen<FacultyMemberSendBroadcastFragment>()
        // The composer reads its course choices from the shared course manager, so the test waits
        // until both courses are loaded before opening the chooser.
        waitUntil("courses") { FacultyMemberCourseManager.getInstance(activity.applicationContext).courses?.size == 2 }
        type(R.id.broadcastTitleEditText, "Exam")
        type(R.id.broadcastMessageEditText, "The exam is on Monday")
        click(R.id.chooseCoursesButton)
        // Checking both courses sends one broadcast per course; two list rows and two server
        // records are expected.
        check("Math", "Physics")
        click(R.id.chooseImagesButton)
        pickImage("hall.png")
        assertEquals(2, view<RecyclerView>(R.id.coursesRecyclerView).adapter!!.itemCount)
        assertEquals(1, view<RecyclerView>(R.id.imagesRecyclerView).adapter!!.itemCount)
        click(R.id.sendButton)
        // Done once the server holds two broadcasts by this owner, each carrying the one picked
        // image.
        waitUntil("sent") { sent(fm).size == 2 && sent(fm).all { it.mediaUrls.size == 1 } }
        assertEquals("The exam is on Monday", sent(fm).first { it.course == math }.message)
        // The math course's only student got a broadcast activity as their first entry.
        assertEquals(TypeEnum.BROADCASTMESSAGE, server.activities[math.students[0].id]!![0].type)

        // Popping the composer returns to the broadcast list, which is refreshed to show the new
        // broadcasts.
        activity.popFragment()
        waitForScreen<FacultyMemberBroadcastMessagesFragment>()
        swipeToRefresh()
        waitUntil("two broadcasts") { rowTexts(R.id.broadcastMessagesRecyclerView).size == 2 }
        assertTrue(rowTexts(R.id.broadcastMessagesRecyclerView)[0].contains("Exam"))
        // The sent broadcast with the highest id, which the test expects to be the top row that is
        // long-pressed next.
        val pressed = sent(fm).maxByOrNull { it.id }!!
        longPress(rows(R.id.broadcastMessagesRecyclerView)[0])
        // The long press opens an options dialog without leaving the list screen.
        assertTrue(current() is FacultyMemberBroadcastMessagesFragment)
        // A newer broadcast comes in a reload while the dialog is open: the pressed one is still the one deleted.
        broadcast(math, "Trip", "Bus at eight")
        // The reload puts the new broadcast at the top while the dialog that was opened for the
        // older top row stays up.
        swipeToRefresh()
        waitUntil("three broadcasts") { rowTexts(R.id.broadcastMessagesRecyclerView).size == 3 }
        // Delete must act on the row pressed before the reload, not on whatever is at that
        // position now.
        choose(activity.getString(R.string.delete))
        // Two rows remain: the new Trip broadcast and one Exam broadcast. The server also holds
        // two by this owner, the Trip one included.
        waitUntil("two left") { rowTexts(R.id.broadcastMessagesRecyclerView).size == 2 && sent(fm).size == 2 }
        assertTrue(pressed !in sent(fm))
    }

    @Test
    fun aBroadcastNeedsAMessageAndACourse() {
        val fm = newFacultyMember()
        course(fm, "Math")
        openBroadcasts(fm)
        click(R.id.composeButton)
        waitForScreen<FacultyMemberSendBroadcastFragment>()
        click(R.id.sendButton)
        // With an empty message, sending stops at the empty-message dialog before courses are
        // checked.
        assertTrue(dialogText().contains(activity.getString(R.string.broadcastMessageIsEmpty)))
        type(R.id.broadcastMessageEditText, "Hello")
        click(R.id.sendButton)
        // Once a message is set, the missing course selection is the next check to fail.
        assertTrue(dialogText().contains(activity.getString(R.string.pleaseSelectCourses)))
        assertTrue(sent(fm).isEmpty())
    }

    @Test
    fun resendKeepsTheOldImagesLeftAndAddsNewOnes() {
        val fm = newFacultyMember()
        val math = course(fm, "Math")
        // The old broadcast has two stored images, so the resend screen starts with two old-image
        // rows.
        val old = broadcast(math, "Trip", "Bus at eight", "a.png", "b.png")
        openBroadcasts(fm)
        waitUntil("listed") { rows(R.id.broadcastMessagesRecyclerView).size == 1 }
        rows(R.id.broadcastMessagesRecyclerView)[0].performClick()
        waitForScreen<FacultyMemberBroadcastDetailFragment>()
        click(R.id.resendButton)
        val resend = waitForScreen<FacultyMemberResendBroadcastFragment>()
        assertEquals("Bus at eight", view<EditText>(R.id.broadcastMessageEditText).text.toString())
        // Closing the first old image leaves exactly one in the adapter's data; that URL must
        // survive the resend.
        rows(R.id.oldImagesRecyclerView)[0].findViewById<View>(R.id.closeButton).performClick()
        val kept = resend.oldImagesAdapter!!.data.single()
        // As in the first test, the chooser needs the course manager loaded first.
        waitUntil("courses") { FacultyMemberCourseManager.getInstance(activity.applicationContext).courses?.size == 1 }
        click(R.id.chooseCoursesButton)
        check("Math")
        click(R.id.chooseImagesButton)
        pickImage("map.png")
        click(R.id.sendButton)
        // The resend is a second broadcast by the same owner, with the kept image plus the new
        // one: two URLs.
        waitUntil("resent") { sent(fm).size == 2 && sent(fm).last().mediaUrls.size == 2 }
        val again = sent(fm).last()
        assertTrue(kept in again.mediaUrls)
        // The removed old image is not carried over; only the kept one overlaps the old
        // broadcast's URLs.
        assertTrue(again.mediaUrls.none { it != kept && it in old.mediaUrls })
    }

    @Test
    fun facultyMemberSeesABroadcastsImagesRecipientsAndWhoReadIt() {
        val fm = newFacultyMember()
        val reader = newStudent().named("Rana")
        val math = course(fm, "Math", reader, newStudent().named("Omar"))
        val b = broadcast(math, "Lab", "Bring goggles", "lab.png")
        // Marks only Rana as having read it, so the recipients list should show seen for her
        // alone.
        b.readers.add(reader.id)
        openBroadcasts(fm)
        waitUntil("listed") { rows(R.id.broadcastMessagesRecyclerView).size == 1 }
        rows(R.id.broadcastMessagesRecyclerView)[0].performClick()
        waitForScreen<FacultyMemberBroadcastDetailFragment>()
        assertEquals("Bring goggles", view<TextView>(R.id.messageTextView).text.toString())
        assertEquals("Math", view<TextView>(R.id.courseTitleTextView).text.toString())
        click(R.id.viewAttachmentButton)
        // The attachment viewer showed the single image and was closed.
        assertEquals(1, imagesViewedThenClosed())
        click(R.id.viewRecipientButton)
        waitForScreen<FacultyMemberBroadcastRecipientFragment>()
        waitUntil("recipients") { rows(R.id.recipientsRecyclerView).size == 2 }
        // Maps each recipient's first text, their name, to whether the seen icon is visible.
        val seen = rows(R.id.recipientsRecyclerView).associate {
            texts(it)[0] to (it.findViewById<View>(R.id.seenImageView).visibility == View.VISIBLE)
        }
        assertEquals(mapOf("Rana" to true, "Omar" to false), seen)
    }

    @Test
    fun commentsCanBeAddedRepliedToCopiedAndDeleted() {
        val fm = newFacultyMember()
        val student = newStudent().named("Rana")
        val b = broadcast(course(fm, "Math", student), "Lab", "Bring goggles")
        // The student's comment is added on the server before the detail screen loads it.
        comment(b, student, "Which lab?")
        openBroadcasts(fm)
        waitUntil("listed") { rows(R.id.broadcastMessagesRecyclerView).size == 1 }
        rows(R.id.broadcastMessagesRecyclerView)[0].performClick()
        waitForScreen<FacultyMemberBroadcastDetailFragment>()
        waitUntil("comment") { rowTexts(R.id.broadcastCommentsRecyclerView).any { it.contains("Which lab?") } }

        // Copy puts the comment body itself on the clipboard.
        rows(R.id.broadcastCommentsRecyclerView)[0].performLongClick()
        choose(activity.getString(R.string.copy))
        assertEquals("Which lab?", clipboard())
        rows(R.id.broadcastCommentsRecyclerView)[0].performLongClick()
        // Reply fills the mention bar with the commenter's display name.
        choose(activity.getString(R.string.reply))
        assertEquals("Rana", view<TextView>(R.id.mentionNameTextView).text.toString())
        type(R.id.inputEditText, "Lab 2")
        click(R.id.sendButton)
        waitUntil("reply") { rowTexts(R.id.broadcastCommentsRecyclerView).size == 2 }
        // The sent reply is stored second and names the student as the mentioned user.
        assertEquals(student.id, b.comments[1].mentionUserId)
        assertTrue(rowTexts(R.id.broadcastCommentsRecyclerView)[1].contains("Rana"))
        // The mention also produces the student's first activity, of the mention type.
        assertEquals(TypeEnum.MENTIONONBROADCASTMESSAGE, server.activities[student.id]!![0].type)

        // Deleting the reply, the second row, must remove it from both the list and the server.
        rows(R.id.broadcastCommentsRecyclerView)[1].performLongClick()
        choose(activity.getString(R.string.delete))
        waitUntil("deleted") { rowTexts(R.id.broadcastCommentsRecyclerView).size == 1 && b.comments.size == 1 }
    }

    @Test
    fun studentListsOpensAndCommentsOnABroadcast() {
        val fm = newFacultyMember()
        val student = newStudent()
        val b = broadcast(course(fm, "Math", student), "Lab", "Bring goggles")
        // This broadcast is in a course the student is not in, so exactly one row is expected.
        broadcast(course(fm, "Art"), "Other", "Not for this student")
        signIn(student)
        click(R.id.messagesImageView)
        waitForScreen<StudentCommunicationMenuFragment>()
        click(R.id.broadcastButton)
        waitForScreen<StudentBroadcastMessagesFragment>()
        waitUntil("listed") { rows(R.id.broadcastMessagesRecyclerView).size == 1 }
        rows(R.id.broadcastMessagesRecyclerView)[0].performClick()
        // Students open the same detail screen that faculty members use.
        waitForScreen<FacultyMemberBroadcastDetailFragment>()
        // The detail screen hides the recipients button for a student.
        assertEquals(View.GONE, view<View>(R.id.viewRecipientButton).visibility)
        type(R.id.inputEditText, "Thanks")
        click(R.id.sendButton)
        waitUntil("commented") { rowTexts(R.id.broadcastCommentsRecyclerView).any { it.contains("Thanks") } }
        // Opening the broadcast records the student as a reader on the server.
        assertTrue(student.id in b.readers)
        // The student's comment becomes the owner's first activity.
        assertEquals(TypeEnum.COMMENTONBROADCASTMESSAGE, server.activities[fm.id]!![0].type)
    }

    @Test
    fun studentStartsAConversationWithTheCoursesFacultyMember() {
        val fm = newFacultyMember()
        val student = newStudent()
        course(fm, "Math", student)
        openMessages(student)
        click(R.id.privateMessagesButton)
        waitForScreen<StudentConversationsFragment>()
        click(R.id.composeButton)
        // Compose first asks for a course. Picking it opens a chat with that course's faculty
        // member.
        waitForScreen<StudentCoursesFragment>()
        waitUntil("courses") { rows(R.id.coursesRecyclerView).size == 1 }
        rows(R.id.coursesRecyclerView)[0].performClick()
        val chat = waitForScreen<StudentPrivateMessageFragment>()
        // Waits until the chat screen holds the id of the conversation the server now has for the
        // faculty member.
        waitUntil("conversation") { chat.conversationId == conversationOf(fm)?.id }
        type(R.id.inputEditText, "May I come late?")
        click(R.id.sendButton)
        waitUntil("sent") { conversationOf(fm)?.messages?.size == 1 }
        waitUntil("shown") { rowTexts(R.id.messagesRecyclerView).single().contains("May I come late?") }
        // The message reaches the faculty member as a private message activity.
        assertEquals(TypeEnum.PRIVATEMESSAGE, server.activities[fm.id]!![0].type)
    }

    @Test
    fun studentConversationsShowUnseenCountsAndOwnMessagesCanBeCopiedOrDeleted() {
        val fm = newFacultyMember()
        val student = newStudent()
        val c = conversation(course(fm, "Math", student), fm, student)
        // Both messages come from the faculty member and start unseen, so the student's badge
        // should read 2.
        message(c, fm, "Hi")
        message(c, fm, "Your grade is ready")
        openMessages(student)
        click(R.id.privateMessagesButton)
        waitForScreen<StudentConversationsFragment>()
        waitUntil("listed") { rowTexts(R.id.conversationsRecyclerView).size == 1 }
        assertEquals("2", rows(R.id.conversationsRecyclerView)[0].findViewById<TextView>(R.id.badgeTextView).text.toString())
        // The row previews the latest message.
        assertTrue(rowTexts(R.id.conversationsRecyclerView)[0].contains("Your grade is ready"))
        rows(R.id.conversationsRecyclerView)[0].performClick()
        val chat = waitForScreen<StudentPrivateMessageFragment>()
        waitUntil("messages") { rowTexts(R.id.messagesRecyclerView).size == 2 }
        type(R.id.inputEditText, "Thank you")
        click(R.id.sendButton)
        // Waits until the last shown row carries the server id of the new message, not just the
        // sent text.
        waitUntil("sent") { c.messages.size == 3 && chat.adapter!!.data.last().messageId == c.messages.last().id }
        rows(R.id.messagesRecyclerView)[0].performLongClick()
        choose(activity.getString(R.string.copy))
        assertEquals("Hi", clipboard())
        // Row 2 is the student's own message, the one sent above.
        rows(R.id.messagesRecyclerView)[2].performLongClick()
        choose(activity.getString(R.string.delete))
        waitUntil("deleted") { c.messages.size == 2 && rowTexts(R.id.messagesRecyclerView).size == 2 }
        // After the delete, the two remaining messages from the faculty member are marked seen on
        // the server.
        assertTrue(c.messages.all { it.isSeen == true })
    }

    @Test
    fun leavingAStudentScreenBeforeItsAnswerComesIsHarmless() {
        val fm = newFacultyMember()
        val student = newStudent()
        // A message exists so the conversation list and the chat both have a row to act on.
        message(conversation(course(fm, "Math", student), fm, student), student, "Hi")
        openMessages(student)
        // Each menu button is clicked inside leaveBeforeAnswers, and the test then expects to be
        // back on the menu.
        listOf(R.id.broadcastButton, R.id.privateMessagesButton).forEach { button ->
            leaveBeforeAnswers { view<View>(button).performClick() }
            waitForScreen<StudentCommunicationMenuFragment>()
        }
        click(R.id.privateMessagesButton)
        waitUntil("listed") { rows(R.id.conversationsRecyclerView).size == 1 }
        // The same happens for opening a conversation, which must return to the conversation list.
        leaveBeforeAnswers { rows(R.id.conversationsRecyclerView)[0].performClick() }
        waitForScreen<StudentConversationsFragment>()
        rows(R.id.conversationsRecyclerView)[0].performClick()
        waitForScreen<StudentPrivateMessageFragment>()
        waitUntil("messages") { rows(R.id.messagesRecyclerView).size == 1 }
        // The delete is started from the chat and left before it is answered; the test expects the
        // conversation list next.
        leaveBeforeAnswers { rows(R.id.messagesRecyclerView)[0].performLongClick(); choose(activity.getString(R.string.delete)) }
        waitForScreen<StudentConversationsFragment>()
    }

    @Test
    fun facultyMemberWritesFromAStudentsProfileAndDeletesTheConversation() {
        val fm = newFacultyMember()
        val student = newStudent().named("Rana")
        course(fm, "Math", student)
        openMessages(fm)
        click(R.id.privateMessagesButton)
        waitForScreen<FacultyMemberConversationsFragment>()
        // The faculty member's path to a new conversation runs courses, then students, then the
        // student's profile, then private messages.
        click(R.id.composeButton)
        waitForScreen<FacultyMemberCoursesFragment>()
        waitUntil("courses") { rows(R.id.coursesRecyclerView).size == 1 }
        rows(R.id.coursesRecyclerView)[0].performClick()
        waitForScreen<FacultyMemberCourseStudentsFragment>()
        waitUntil("students") { rows(R.id.studentsRecyclerView).size == 1 }
        rows(R.id.studentsRecyclerView)[0].performClick()
        waitForScreen<FacultyMemberStudentProfileFragment>()
        click(R.id.privateMessagesButton)
        val chat = waitForScreen<FacultyMemberPrivateMessageFragment>()
        // Waits until the chat holds the conversation the server has for this student.
        waitUntil("conversation") { chat.conversationId == conversationOf(student)?.id }
        // The chat title shows the course title.
        waitUntil("course title") { view<TextView>(R.id.titleTextView).text.toString() == "Math" }
        type(R.id.inputEditText, "See me after class")
        click(R.id.sendButton)
        waitUntil("sent") { conversationOf(student)?.messages?.size == 1 && rowTexts(R.id.messagesRecyclerView).size == 1 }
        assertEquals(TypeEnum.PRIVATEMESSAGE, server.activities[student.id]!![0].type)
        // The student's answer is added on the server; the refresh button must fetch it.
        message(conversationOf(student)!!, student, "On my way")
        click(R.id.refreshButton)
        waitUntil("answer") { rowTexts(R.id.messagesRecyclerView).size == 2 }
        rows(R.id.messagesRecyclerView)[1].performLongClick()
        // View detail on the student's message opens that sender's profile.
        choose(activity.getString(R.string.viewDetail))
        waitForScreen<FacultyMemberStudentProfileFragment>()
        waitUntil("profile") { view<TextView>(R.id.nameTextView).text.toString() == "Rana" }

        // Five screens sit above the conversation list: courses, students, profile, chat and the
        // second profile.
        activity.popFragment(5)
        waitForScreen<FacultyMemberConversationsFragment>()
        swipeToRefresh()
        waitUntil("listed") { rowTexts(R.id.conversationsRecyclerView).size == 1 }
        longPress(rows(R.id.conversationsRecyclerView)[0])
        // The long press opens options while the list screen stays current.
        assertTrue(current() is FacultyMemberConversationsFragment)
        choose(activity.getString(R.string.delete))
        // Delete removes both the row and the server's conversation.
        waitUntil("deleted") { rowTexts(R.id.conversationsRecyclerView).isEmpty() && conversationOf(student) == null }
    }

    @Test
    fun facultyMemberCreatesAChatGroupChatsInItRenamesAndDeletesIt() {
        val fm = newFacultyMember()
        openMessages(fm)
        click(R.id.chatGroupsButton)
        waitForScreen<FacultyMemberChatGroupsFragment>()
        click(R.id.addButton)
        waitForScreen<FacultyMemberCreateChatGroupFragment>()
        click(R.id.createButton)
        // An empty group name is refused with a dialog before anything is created.
        assertTrue(dialogText().contains(activity.getString(R.string.chatGroupNameEmpty)))
        type(R.id.nameEditText, "Study group")
        click(R.id.createButton)
        waitForScreen<FacultyMemberChatGroupsFragment>()
        // The new group appears in the list after a refresh.
        swipeToRefresh()
        waitUntil("listed") { rowTexts(R.id.chatGroupsRecyclerView).any { it.contains("Study group") } }
        rows(R.id.chatGroupsRecyclerView)[0].performClick()
        val chat = waitForScreen<FacultyMemberChatFragment>()
        // Sending waits until the chat manager has loaded the group's messages.
        waitUntil("loaded") { ChatManager.getInstance(activity.applicationContext).messages != null }
        type(R.id.inputEditText, "Welcome")
        click(R.id.sendButton)
        val group = chatGroups.first { it.owner == fm }
        // The only shown message must carry the id the server gave it.
        waitUntil("sent") { group.messages.size == 1 && chat.adapter?.data?.singleOrNull()?.messageId == group.messages[0].id }
        assertTrue(rowTexts(R.id.messagesRecyclerView).single().contains("Welcome"))
        rows(R.id.messagesRecyclerView)[0].performLongClick()
        // The long press on the message brings up a dialog whose positive button deletes it.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("deleted") { group.messages.isEmpty() && rows(R.id.messagesRecyclerView).isEmpty() }

        activity.popFragment()
        waitForScreen<FacultyMemberChatGroupsFragment>()
        longPress(rows(R.id.chatGroupsRecyclerView)[0])
        assertTrue(current() is FacultyMemberChatGroupsFragment)
        choose(activity.getString(R.string.edit))
        val dialog = alert()
        // The rename dialog's text field is found in its window and filled directly.
        editText(dialog.window!!.decorView)!!.setText("Exam prep")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("renamed") { group.model.name == "Exam prep" && rowTexts(R.id.chatGroupsRecyclerView)[0].contains("Exam prep") }
        rows(R.id.chatGroupsRecyclerView)[0].performLongClick()
        // Cancel is chosen first to show it deletes nothing; only the later delete may send a
        // request.
        choose(activity.getString(R.string.cancel))
        rows(R.id.chatGroupsRecyclerView)[0].performLongClick()
        choose(activity.getString(R.string.delete))
        waitUntil("deleted") { chatGroups.none { it.owner == fm } && rows(R.id.chatGroupsRecyclerView).isEmpty() }
        // Exactly one DeleteChatGroup request counts both that Cancel sent none and that Delete
        // sent one.
        assertTrue("Cancel left the group", server.requests.count { it == "DELETE /api/Chat/DeleteChatGroup" } == 1)
    }

    @Test
    fun studentsOfTheOwnersCoursesSeeTheGroupLoadOlderMessagesAndChat() {
        val fm = newFacultyMember()
        val student = newStudent()
        course(fm, "Math", student)
        // The group is owned by the faculty member. The student sees it only through the owner's
        // course.
        val group = synchronized(server) { ChatGroup(ChatGroupViewModel().id(server.nextId()).name("Math club").createdAt(DateTime.now()), fm).also { chatGroups.add(it) } }
        // Fifty-five messages, m0 to m54, in creation order, to span more than the 50 loaded on
        // opening.
        repeat(55) { i -> synchronized(server) { group.messages.add(ChatMessageViewModel().id(server.nextId()).message("m$i").userId(fm.id).userDisplayName("Dr F").createdAt(DateTime.now())) } }
        openMessages(student)
        click(R.id.chatGroupsButton)
        waitForScreen<FacultyMemberChatGroupsFragment>()
        // Students cannot create groups, so the add button is hidden.
        assertEquals(View.GONE, view<View>(R.id.addButton).visibility)
        waitUntil("listed") { rowTexts(R.id.chatGroupsRecyclerView).size == 1 }
        rows(R.id.chatGroupsRecyclerView)[0].performClick()
        val chat = waitForScreen<FacultyMemberChatFragment>()
        waitUntil("newest page") { chat.adapter?.data?.size == 50 }
        // The list is newest first: index 0 holds m54.
        assertEquals("m54", (chat.adapter!!.data[0]).content)
        swipeToRefresh()
        // A refresh loads the remaining five older messages: 50 + 5 = 55, with the oldest, m0,
        // last at index 54.
        waitUntil("older page") { chat.adapter?.data?.size == 55 }
        assertEquals("m0", (chat.adapter!!.data[54]).content)
        type(R.id.inputEditText, "Hello all")
        click(R.id.sendButton)
        // The new message is stored last on the server but shown first in the list.
        waitUntil("sent") { group.messages.last().message == "Hello all" && chat.adapter?.data?.get(0)?.content == "Hello all" }
        // The student's message becomes the owner's first activity, of the chat message type.
        assertEquals(TypeEnum.CHATMESSAGE, server.activities[fm.id]!![0].type)
    }

    @Test
    fun leavingTheCommunicationScreensBeforeTheyLoadIsHarmless() {
        val fm = newFacultyMember()
        val student = newStudent()
        val math = course(fm, "Math", student)
        broadcast(math, "Lab", "Bring goggles")
        message(conversation(math, fm, student), student, "Hello")
        openMessages(fm)
        // Each menu entry is left before its answer, and the menu must be current again.
        listOf(R.id.broadcastButton, R.id.privateMessagesButton, R.id.chatGroupsButton).forEach { button ->
            leaveBeforeAnswers { view<View>(button).performClick() }
            waitForScreen<FacultyMemberCommunicationMenuFragment>()
        }
        click(R.id.broadcastButton)
        waitUntil("broadcast") { rows(R.id.broadcastMessagesRecyclerView).size == 1 }
        // The same holds for the broadcast detail, entered from a loaded list.
        leaveBeforeAnswers { rows(R.id.broadcastMessagesRecyclerView)[0].performClick() }
        waitForScreen<FacultyMemberBroadcastMessagesFragment>()
        activity.popFragment()
        waitForScreen<FacultyMemberCommunicationMenuFragment>()
        click(R.id.privateMessagesButton)
        waitUntil("conversation") { rows(R.id.conversationsRecyclerView).size == 1 }
        leaveBeforeAnswers { rows(R.id.conversationsRecyclerView)[0].performClick() }
        waitForScreen<FacultyMemberConversationsFragment>()
        leaveBeforeAnswers {
            // The private message screen is pushed in load-or-create mode for this course and pair
            // of users, then left before its answer.
            activity.pushFragment(FacultyMemberPrivateMessageFragment().also { it.isLoadOrCreate = true; it.courseId = math.id; it.user1 = fm.id; it.user2 = student.id })
        }
        waitForScreen<FacultyMemberConversationsFragment>()
    }

    // Helpers: server data, navigation and list rows.

    private fun User.named(name: String) = apply { this.name = name; displayName = name }

    /**
     * Creates the course on the server, owned by owner, and enrolls the given students.
     */
    private fun course(owner: User, title: String, vararg students: User): Course =
        synchronized(server) { server.newCourse(owner) { it.title(title) }.also { it.students.addAll(students) } }

    /**
     * Each image is stored as a small PNG part, and the URL the store returns is kept on the
     * broadcast.
     */
    private fun broadcast(course: Course, title: String, message: String, vararg images: String) = synchronized(server) {
        Broadcast(server.nextId(), course, title, message).also { b ->
            images.forEach { b.mediaUrls.add(server.store(Part("file", it, "image/png", byteArrayOf(1, 2, 3)))) }
            broadcasts.add(b)
        }
    }

    /**
     * Adds a comment by from with its display name and the current time.
     */
    private fun comment(b: Broadcast, from: User, text: String) = synchronized(server) {
        b.comments.add(BroadcastMessageCommentViewModel().id(server.nextId()).body(text).userId(from.id)
            .userDisplayName(from.displayName).createdAt(DateTime.now()))
    }

    /**
     * All broadcasts whose owner is fm, in server order, read under the server's lock.
     */
    private fun sent(fm: User) = synchronized(server) { broadcasts.filter { it.owner == fm } }

    /**
     * Creates and registers a conversation in course between the two users.
     */
    private fun conversation(course: Course, a: User, b: User) =
        synchronized(server) { Conversation(server.nextId(), course, listOf(a, b)).also { conversations.add(it) } }

    /**
     * Messages start unseen so the tests can check badge counts and seen marking.
     */
    private fun message(c: Conversation, from: User, text: String) = synchronized(server) {
        c.messages.add(MessageViewModel().id(server.nextId()).content(text).fromUserId(from.id).isSeen(false).createdAt(DateTime.now()))
    }

    /**
     * Returns null once no conversation includes the user, as after a delete.
     */
    private fun conversationOf(u: User) = synchronized(server) { conversations.firstOrNull { u in it.users } }

    private fun openMessages(user: User) {
        signIn(user)
        click(R.id.messagesImageView)
        // The role of the user decides which menu opens, so either one is accepted.
        waitUntil("messages menu") { current() is FacultyMemberCommunicationMenuFragment || current() is StudentCommunicationMenuFragment }
    }

    private fun openBroadcasts(fm: User) {
        openMessages(fm)
        click(R.id.broadcastButton)
        waitForScreen<FacultyMemberBroadcastMessagesFragment>()
    }
}
