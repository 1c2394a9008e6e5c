/*
 * Runs each scenario twice, once for books and once for events. Kind describes each one: the stub
 * server's board plus the home button and the fragment classes of its list, detail, add, thread
 * list and thread screens. Data goes straight onto the board under the server lock through item
 * and thread. The UI is then driven through MainActivity and checked both on screen and in the
 * board's items, threads and messages and in the server's activities. Most loops end by popping
 * back to the home screen, so the next kind starts from the same place.
 */
package com.valnoren.fastattendance

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valnoren.fastattendance.shared.books.BookDetailFragment
import com.valnoren.fastattendance.shared.books.BooksAddNewkFragment
import com.valnoren.fastattendance.shared.books.BooksFragment
import com.valnoren.fastattendance.shared.books.BooksPrivateThreadDetailFragment
import com.valnoren.fastattendance.shared.books.BooksPrivateThreadsFragment
import com.valnoren.fastattendance.shared.events.EventDetailFragment
import com.valnoren.fastattendance.shared.events.EventsAddNewkFragment
import com.valnoren.fastattendance.shared.events.EventsFragment
import com.valnoren.fastattendance.shared.events.EventsPrivateThreadDetailFragment
import com.valnoren.fastattendance.shared.events.EventsPrivateThreadsFragment
import com.valnoren.fastattendance.student.activities.StudentActivitiesFragment
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import io.swagger.client.model.ActivityOutputModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.Board
import stubserver.BoardItem
import stubserver.BoardMessage
import stubserver.BoardThread
import stubserver.Part
import stubserver.User
import stubserver.books
import stubserver.events

class BooksEventsTest : MessagingTestBase() {

    /** Books or events: the same screens' layouts over their own fragments, manager and server board. */
    class Kind(val board: Board, val homeButton: Int, val list: Class<out Fragment>, val detail: Class<out Fragment>,
               val add: Class<out Fragment>, val threads: Class<out Fragment>, val thread: Class<out Fragment>)

    /**
     * kinds[0] is books. Tests that index the list rely on this order.
     */
    private val kinds = listOf(
        Kind(books, R.id.booksImageView, BooksFragment::class.java, BookDetailFragment::class.java, BooksAddNewkFragment::class.java,
            BooksPrivateThreadsFragment::class.java, BooksPrivateThreadDetailFragment::class.java),
        Kind(events, R.id.eventsImageView, EventsFragment::class.java, EventDetailFragment::class.java, EventsAddNewkFragment::class.java,
            EventsPrivateThreadsFragment::class.java, EventsPrivateThreadDetailFragment::class.java))

    @Test
    fun theListShowsTheNewestFirst() {
        val owner = newStudent()
        /**
         * Every board gets its Older item before its Newer one, so the Newer one is the later
         * entry in board.items.
         */
        kinds.forEach { item(it, owner, "Older ${it.board.tag}") }
        kinds.forEach { item(it, owner, "Newer ${it.board.tag}") }
        signIn(newStudent())
        kinds.forEach { kind ->
            openList(kind)
            waitUntil("listed") { rowTexts(R.id.postsRecyclerView).size >= 2 }
            val shown = rowTexts(R.id.postsRecyclerView)
            // The newest row must show the owner's short name, Stu, which newStudent gives every
            // student.
            assertTrue(shown[0], shown[0].contains("Newer ${kind.board.tag}") && shown[0].contains("Stu"))
            assertTrue(shown[1], shown[1].contains("Older ${kind.board.tag}"))
            // Back to the home screen, where the next kind's home button is.
            activity.popFragment()
        }
    }

    @Test
    fun leavingTheListBeforeItLoadsIsHarmless() {
        signIn(newStudent())
        kinds.forEach { kind ->
            leaveBeforeAnswers { view<View>(kind.homeButton).performClick() }
            waitForScreen<StudentHomeFragment>()
        }
    }

    @Test
    fun leavingAThreadOrANewItemBeforeItsAnswerComesIsHarmless() {
        val owner = newStudent()
        val other = newStudent()
        signIn(owner)
        kinds.forEach { kind ->
            thread(kind, item(kind, owner, "Lab coat"), other, "Which size is it?")
            item(kind, other, "Old bike")
            openList(kind)
            // Leaves the thread list before its rows arrive, and the item list must be back on
            // show.
            leaveBeforeAnswers { view<View>(R.id.privateMessagesButton).performClick() }
            screen(kind.list)
            click(R.id.privateMessagesButton)
            waitUntil("threads") { rowTexts(R.id.privateThreadsRecyclerView).size == 1 }
            // Leaves an opened thread before its messages arrive.
            leaveBeforeAnswers { rows(R.id.privateThreadsRecyclerView)[0].performClick() }
            screen(kind.threads)
            activity.popFragment()
            waitUntil("listed") { rowTexts(R.id.postsRecyclerView).firstOrNull()?.contains("Old bike") == true }
            rows(R.id.postsRecyclerView)[0].performClick()
            screen(kind.detail)
            // Sent before the thread is known, the message fails.
            leaveBeforeAnswers { view<View>(R.id.privateMessagesButton).performClick(); idle(); type(R.id.inputEditText, "Still for sale?"); view<View>(R.id.sendButton).performClick() }
            screen(kind.detail)
            activity.popFragment()
            click(R.id.addButton)
            screen(kind.add)
            type(R.id.titleEditText, "Chess club")
            type(R.id.descriptionEditText, "Thursdays at five")
            // Leaves the add screen while the new item is still being posted.
            leaveBeforeAnswers { view<View>(R.id.sendButton).performClick() }
            screen(kind.list)
            activity.popFragment()
        }
    }

    @Test
    fun aListCoveredBeforeItLoadsShowsItsItemsOnReturn() {
        val owner = newStudent()
        kinds.forEach { item(it, owner, "Chess set") }
        signIn(newStudent())
        kinds.forEach { kind ->
            callsHeld = true
            view<View>(kind.homeButton).performClick()
            idle()
            view<View>(R.id.addButton).performClick()
            idle()
            callsHeld = false
            settle()
            // Back on the list, its rows must come from the answer that arrived while it was
            // covered.
            activity.onBackPressed()
            screen(kind.list)
            settle()
            assertTrue(rowTexts(R.id.postsRecyclerView).any { it.contains("Chess set") })
            activity.popFragment()
        }
    }

    @Test
    fun viewingOneCountsTheViewAndShowsItsImage() {
        val me = newStudent()
        val other = newStudent()
        signIn(me)
        kinds.forEach { kind ->
            val theirs = item(kind, other, "Physics notes", image = true)
            openList(kind)
            waitUntil("listed") { rowTexts(R.id.postsRecyclerView).any { it.contains("Physics notes") } }
            rows(R.id.postsRecyclerView)[0].performClick()
            screen(kind.detail)
            // Opening the detail screen must raise the item's views on the server from 0 to 1.
            waitUntil("view counted") { theirs.views == 1 }
            assertEquals("Physics notes", view<TextView>(R.id.postTitleTextView).text.toString())
            assertEquals(View.VISIBLE, view<View>(R.id.privateMessagesButton).visibility)
            click(R.id.viewAttachmentButton)
            assertEquals(1, imagesViewedThenClosed())
            // Pops the detail screen and the list.
            activity.popFragment(2)
        }
        // An item the signed-in user owns offers no message button, and since it has no image, no
        // attachment button either.
        item(kinds[0], me, "My own book")
        openList(kinds[0])
        waitUntil("listed") { rowTexts(R.id.postsRecyclerView).any { it.contains("My own book") } }
        rows(R.id.postsRecyclerView)[0].performClick()
        screen(kinds[0].detail)
        assertEquals(View.GONE, view<View>(R.id.privateMessagesButton).visibility)
        assertEquals(View.GONE, view<View>(R.id.viewAttachmentButton).visibility)
    }

    @Test
    fun postingNeedsATitleAndADescriptionThenShowsInTheList() {
        val me = newStudent()
        signIn(me)
        kinds.forEach { kind ->
            openList(kind)
            click(R.id.addButton)
            screen(kind.add)
            // Empty fields are refused with a dialog before anything is posted: the title is
            // checked first, then the description.
            click(R.id.sendButton)
            assertTrue(dialogText().contains(activity.getString(R.string.titleIsEmpty)))
            type(R.id.titleEditText, "Chess club")
            click(R.id.sendButton)
            assertTrue(dialogText().contains(activity.getString(R.string.descriptionEmpty)))
            type(R.id.descriptionEditText, "Thursdays at five")
            // Only books attach an image in this test, so only the book's item ends up with an
            // imageUrl.
            val withImage = kind.board == books
            if (withImage) {
                click(R.id.imageView)
                pickImage("board.png")
            }
            click(R.id.sendButton)
            screen(kind.list)
            // Waits on the server's board, as the post is answered on OkHttp's threads.
            waitUntil("posted") { kind.board.items.any { it.owner == me } }
            assertEquals(withImage, kind.board.items.single { it.owner == me }.imageUrl != null)
            // The list is refreshed by a swipe, and the new item must become its first row.
            swipeToRefresh()
            waitUntil("listed") { rowTexts(R.id.postsRecyclerView).firstOrNull()?.contains("Chess club") == true }
            activity.popFragment()
        }
    }

    @Test
    fun aMessageAboutAnItemReachesItsOwner() {
        val owner = newStudent()
        val me = newStudent()
        signIn(me)
        kinds.forEach { kind ->
            val theirs = item(kind, owner, "Old bike")
            openList(kind)
            waitUntil("listed") { rowTexts(R.id.postsRecyclerView).any { it.contains("Old bike") } }
            rows(R.id.postsRecyclerView)[0].performClick()
            screen(kind.detail)
            click(R.id.privateMessagesButton)
            screen(kind.thread)
            // The thread screen finds or makes the thread on the server. Its threadId must be the
            // id of the thread the board now holds for this item.
            waitUntil("thread made") { openedThread() != null && openedThread() == kind.board.threads.firstOrNull { it.item == theirs }?.id }
            assertEquals("Old bike", view<TextView>(R.id.titleTextView).text.toString())
            type(R.id.inputEditText, "Is it still for sale?")
            click(R.id.sendButton)
            val thread = kind.board.threads.single { it.item == theirs }
            waitUntil("sent") { thread.messages.size == 1 && rowTexts(R.id.messagesRecyclerView).singleOrNull()?.contains("Is it still for sale?") == true }
            // Sending notifies the item's owner: their first activity points at this thread, and
            // its type follows the kind's board.
            val note = server.activities[owner.id]!![0]
            assertEquals(thread.id, note.postPrivateThreadId)
            assertEquals(if (kind.board == books) ActivityOutputModel.TypeEnum.BOOKSPRIVATEMESSAGE else ActivityOutputModel.TypeEnum.EVENTSPRIVATEMESSAGE, note.type)
            // Pops the thread, detail and list screens.
            activity.popFragment(3)
        }
    }

    @Test
    fun reopeningAnItemsThreadFindsItAndMarksTheAnswerSeen() {
        val owner = newStudent()
        val me = newStudent()
        val threads = kinds.map { kind ->
            thread(kind, item(kind, owner, "Lab coat"), me, "Which size is it?").also { t ->
                synchronized(server) {
                    t.messages.add(BoardMessage(server.nextId(), owner, "Medium"))
                    server.activity(me, kind.board.type, owner, null, "Medium") { it.postPrivateThreadId(t.id) }
                }
            }
        }
        signIn(me)
        kinds.forEachIndexed { i, kind ->
            openList(kind)
            waitUntil("listed") { rowTexts(R.id.postsRecyclerView).any { it.contains("Lab coat") } }
            rows(R.id.postsRecyclerView)[0].performClick()
            screen(kind.detail)
            click(R.id.privateMessagesButton)
            screen(kind.thread)
            // Two rows: the question and the owner's answer.
            waitUntil("found") { openedThread() == threads[i].id && rowTexts(R.id.messagesRecyclerView).size == 2 }
            waitUntil("answer seen") { server.activities[me.id]!!.single { it.postPrivateThreadId == threads[i].id }.isSeen == true }
            // Opening from the detail screen must reuse the existing thread, not add a second one.
            assertEquals(1, kind.board.threads.count { it.item == threads[i].item })
            activity.popFragment(3)
        }
    }

    @Test
    fun theOwnerListsTheirThreadsOpensOneMarkingItsActivitySeenAndAnswers() {
        val owner = newStudent()
        // The thread row starts with the asker's display name, followed by the first message.
        val asker = newStudent().apply { displayName = "Huda" }
        val threads = kinds.map { thread(it, item(it, owner, "Lab coat"), asker, "Which size is it?") }
        signIn(owner)
        kinds.forEachIndexed { i, kind ->
            openList(kind)
            click(R.id.privateMessagesButton)
            screen(kind.threads)
            waitUntil("threads") { rowTexts(R.id.privateThreadsRecyclerView).size == 1 }
            assertTrue(rowTexts(R.id.privateThreadsRecyclerView)[0].startsWith("Huda Which size is it?"))
            rows(R.id.privateThreadsRecyclerView)[0].performClick()
            screen(kind.thread)
            waitUntil("messages") { rowTexts(R.id.messagesRecyclerView).singleOrNull()?.contains("Which size is it?") == true }
            waitUntil("activity seen") { server.activities[owner.id]!!.single { it.postPrivateThreadId == threads[i].id }.isSeen == true }
            type(R.id.inputEditText, "Medium")
            click(R.id.sendButton)
            waitUntil("answered") { threads[i].messages.size == 2 && rowTexts(R.id.messagesRecyclerView).size == 2 }
            // The second message is the owner's answer, and the asker's first activity points at
            // the same thread.
            assertEquals(owner, threads[i].messages[1].from)
            assertEquals(threads[i].id, server.activities[asker.id]!![0].postPrivateThreadId)
            activity.popFragment(3)
        }
    }

    @Test
    fun aBookThreadOpenedFromTheActivitiesAnswersTheOtherPerson() {
        val owner = newStudent()
        val asker = newStudent()
        val thread = thread(kinds[0], item(kinds[0], owner, "Lab coat"), asker, "Which size is it?")
        signIn(owner)
        click(R.id.activitiesButtom)
        screen(StudentActivitiesFragment::class.java)
        // The only activity is the one thread() noted for the owner. Opening it leads straight to
        // the books thread screen.
        waitUntil("activity") { rows(R.id.activitiesRecyclerView).size == 1 }
        rows(R.id.activitiesRecyclerView)[0].performClick()
        screen(BooksPrivateThreadDetailFragment::class.java)
        waitUntil("title") { view<TextView>(R.id.titleTextView).text.toString() == "Lab coat" }
        type(R.id.inputEditText, "Medium")
        click(R.id.sendButton)
        waitUntil("answered") { thread.messages.size == 2 }
        // The answer notes an activity for the asker that points at the same thread.
        assertEquals(thread.id, server.activities[asker.id]!![0].postPrivateThreadId)
    }

    /**
     * Waits on a class object rather than using waitForScreen, because each kind's classes are
     * only known at run time.
     */
    private fun screen(type: Class<out Fragment>) = waitUntil("screen ${type.simpleName}") { type.isInstance(current()) }

    /**
     * The threadId of whichever thread screen is shown, or null on any other screen.
     */
    private fun openedThread() = (current() as? BooksPrivateThreadDetailFragment)?.threadId ?: (current() as? EventsPrivateThreadDetailFragment)?.threadId

    private fun openList(kind: Kind) {
        click(kind.homeButton)
        screen(kind.list)
    }

    /**
     * Adds the item straight to the board under the server lock, without going through the API.
     */
    private fun item(kind: Kind, owner: User, title: String, image: Boolean = false): BoardItem = synchronized(server) {
        val url = if (image) server.store(Part("image", "cover.png", "image/png", PNG)) else null
        BoardItem(server.nextId(), title, "About $title", url, owner).also { kind.board.items.add(it) }
    }

    /** A thread about [item] that [from] started with [text], noted in the owner's activities. */
    private fun thread(kind: Kind, item: BoardItem, from: User, text: String): BoardThread = synchronized(server) {
        BoardThread(server.nextId(), item, from).also { t ->
            t.messages.add(BoardMessage(server.nextId(), from, text))
            kind.board.threads.add(t)
            // The activity goes to the item's owner, comes from the sender, is typed by the board
            // and points at the new thread.
            server.activity(item.owner, kind.board.type, from, null, text) { it.postPrivateThreadId(t.id) }
        }
    }
}
