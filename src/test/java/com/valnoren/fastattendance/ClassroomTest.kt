/*
 * Base for classroom UI tests run under Robolectric. Before each test it resets the local
 * broadcast singleton and the stub server's request log. It then lets tests sign in, walk list
 * rows and act on the newest dialog. The row helpers lay a list out by hand at a fixed 2000-pixel
 * square, so each position's holder is bound before it is read. Dialog and click helpers idle the
 * looper afterwards so their handlers have run.
 */
package com.valnoren.fastattendance

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubserver.User
import java.time.Duration

/** Helpers of the poll, material and exam tests: rows of lists, the course to work in, list dialogs, and time for delayed work. */
abstract class ClassroomTest : AppTest() {

    /** Each test starts with no screens of earlier tests registered for local broadcasts, and no requests. */
    @Before
    fun clearLeftovers() {
        // Clears the static singleton by reflection so the next getInstance builds a fresh
        // manager. Without this, receivers of earlier tests' screens would keep getting
        // broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        server.requests.clear()
    }

    /** launchAs, returning once the home's own loads are answered (their handlers need the home's view). */
    fun signIn(user: User): MainActivity {
        launchAs(user)
        settle()
        return activity
    }

    /** Runs [each] on the row of every position of list [id], scrolled into view, until it gives a value. */
    fun <T> eachRow(id: Int, each: (View) -> T?): T? {
        val list = view<RecyclerView>(id)
        // A fixed EXACTLY spec of 2000 gives the same laid-out size each time, whatever the screen
        // reports.
        val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            // Measure and layout are run by hand after each scroll so the holder for position i
            // exists. A position whose holder is still null is skipped by the continue.
            list.scrollToPosition(i)
            list.measure(size, size)
            list.layout(0, 0, 2000, 2000)
            // The first non-null result of each ends the walk and is returned.
            each(list.findViewHolderForAdapterPosition(i)?.itemView ?: continue)?.let { return it }
        }
        return null
    }

    /**
     * The callback always answers null, so every row is visited and its texts are collected,
     * joined by spaces.
     */
    fun rowTexts(id: Int): List<String> = mutableListOf<String>().also { all -> eachRow(id) { all.add(texts(it).joinToString(" ")); null } }

    /**
     * The failure message lists every row's text to show what was there instead.
     */
    fun row(id: Int, text: String): View = eachRow(id) { row -> row.takeIf { texts(row).any { it.contains(text) } } }
        ?: throw AssertionError("no row '$text' in ${rowTexts(id)}")



    /** Taps the item [text] of the newest list dialog. */
    fun chooseItem(text: String) {
        val list = alert().listView
        // Items are matched by exact toString equality, not by containment.
        val i = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == text } ?: throw AssertionError("no item $text")
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    /** From the home, taps [tile] and then [button], and picks [course] from the list of courses that opens. */
    fun openCourse(tile: Int, button: Int, course: String) {
        click(tile)
        click(button)
        waitUntil("courses") { rowTexts(R.id.coursesRecyclerView).any { it.contains(course) } }
        row(R.id.coursesRecyclerView, course).performClick()
        idle()
    }

    fun press(which: Int = AlertDialog.BUTTON_POSITIVE) {
        alert().getButton(which).performClick()
        idle()
    }

    /** waitUntil that lets the main looper's clock run on, for screens that close after a delay. */
    fun waitWithClock(what: String, condition: () -> Boolean) = waitUntil(what) {
        // Each check first moves the main looper's clock on by 200 ms, so posted delayed work
        // comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }
}
