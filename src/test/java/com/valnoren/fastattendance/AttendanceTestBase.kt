/*
 * Adds the moves that the attendance, excuse and warning tests repeat: signing in and waiting out
 * the home screen's calls, and pushing screens directly. It also covers reading server data under
 * its lock, finding and swiping RecyclerView rows, answering list and confirm dialogs, and reading
 * back the file a share chooser hands on.
 */
package com.valnoren.fastattendance

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.AttendanceSheet
import stubserver.Course
import stubserver.User
import stubserver.attendanceSheets
import java.io.File
import java.time.Duration

/** Helpers of the attendance, excuse and warning tests. */
abstract class AttendanceTestBase : AppTest() {
    /** launchAs, returning once the home screen's calls (its ad banner among them) are answered. */
    fun signIn(user: User) {
        launchAs(user)
        settle()
    }

    /** Pushes [f] on the app's own navigation stack, as the course pickers do after a pick. */
    fun open(f: Fragment) {
        // settle before the push so late answers land on the previous screen, not the new one.
        // settle after the push so the new screen's first calls are answered.
        settle()
        activity.pushFragment(f)
        settle()
    }

    /**
     * Holds the stub server's lock while the reader runs. This is the same lock the user helpers
     * take when they add to the server.
     */
    fun <T> db(read: () -> T): T = synchronized(server) { read() }

    /**
     * Counts the adapter's items whether laid out or not. Gives 0 when the list has no adapter.
     */
    fun rowCount(list: Int) = view<RecyclerView>(list).adapter?.itemCount ?: 0

    /** Row [i] of the list [list] on the current screen, scrolled into view once it is laid out. */
    fun row(list: Int, i: Int): View {
        var v: View? = null
        waitUntil("row $i") {
            // scrollToPosition only requests a scroll. The row exists only after a layout pass
            // binds a view holder for adapter position i, so the lookup retries inside waitUntil.
            val rv = view<RecyclerView>(list).apply { scrollToPosition(i) }
            // A frame passes, so the rows are laid out anew from the adapter's current data.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            v = rv.findViewHolderForAdapterPosition(i)?.itemView
            v != null
        }
        return v!!
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun waitForDialog(text: String) = waitUntil("dialog $text") { dialogText().contains(text) }

    /** Chooses item [i] of the newest list dialog. */
    fun pick(i: Int) = (dialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())

    fun search(text: String) {
        // submit is false, so the query fires the text-change listener but not a submit. idle runs
        // whatever that posts to the main looper.
        view<SearchView>(R.id.searchView).setQuery(text, false)
        idle()
    }

    /** The file the newest share chooser hands on. */
    fun sharedFile(): File {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT, and its EXTRA_STREAM holds the uri.
        // The uri's last segment, minus any cache/ prefix, is resolved under cacheDir:
        // cache/report.csv gives cacheDir/report.csv.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return File(activity.cacheDir, uri.lastPathSegment!!.removePrefix("cache/"))
    }

    /**
     * Clicks the positive button of the newest dialog, which must be an AlertDialog or the cast
     * fails.
     */
    fun confirm() = (dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()

    /** Swipes row [i] of the list [list] away to the right, as a finger would. */
    fun swipe(list: Int, i: Int) {
        val rv = view<RecyclerView>(list)
        val item = row(list, i)
        // Touches at the row's vertical middle, in the RecyclerView's own coordinates.
        val y = item.top + item.height / 2f
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
        // The finger goes down near the left edge, then makes ten moves each a tenth of the list's
        // width apart, 20 ms apart, and lifts a full width on at 220 ms. On a 1080 px list x runs
        // 5, 113, 221 and so on up to 1085. All events share the down time t.
        send(MotionEvent.ACTION_DOWN, 5f, 0)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, 5f + it * rv.width / 10f, it * 20L) }
        send(MotionEvent.ACTION_UP, 5f + rv.width, 220)
        // Two seconds of looper time let the swipe's animation and any work it posts finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Matches sheets by their course object, under the server lock.
     */
    fun sheets(c: Course): List<AttendanceSheet> = db { attendanceSheets.filter { it.course == c } }

    /**
     * name and universityId are set on the User that newStudent returns, after newUser has made
     * it, and outside the server lock.
     */
    fun student(name: String, universityId: String) = newStudent().also { it.name = name; it.universityId = universityId }
}
