package com.valnoren.fastattendance

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.GoogleApiAvailability
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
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
    /**
     * launchAs, with Paper ready first (AuthUserManager reads it when made, and its isLoggedIn only from there),
     * the Play services version in the app's meta-data, which the home screen's push registration checks, and
     * no FileProvider roots kept from an earlier test's folders. It returns once the home screen's ad banner
     * loaded: its answer touches the home screen's view, which is gone once another screen is pushed.
     */
    fun signIn(user: User) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Paper.init(app)
        Paper.book().write("isLoggedIn", true)
        launchAs(user)
        waitUntil("home") { view<View>(R.id.adBanner).visibility == View.GONE }
    }

    /** Pushes [f] on the app's own navigation stack, as the course pickers do after a pick. */
    fun open(f: Fragment) {
        activity.pushFragment(f)
        idle()
    }

    fun <T> db(read: () -> T): T = synchronized(server) { read() }

    fun rows(list: Int) = view<RecyclerView>(list).adapter?.itemCount ?: 0

    /** Row [i] of the list [list] on the current screen, scrolled into view once it is laid out. */
    fun row(list: Int, i: Int): View {
        var v: View? = null
        waitUntil("row $i") {
            v = view<RecyclerView>(list).apply { scrollToPosition(i) }.findViewHolderForAdapterPosition(i)?.itemView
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
        view<SearchView>(R.id.searchView).setQuery(text, false)
        idle()
    }

    /** The file the newest share chooser hands on. */
    fun sharedFile(): File {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return File(activity.cacheDir, uri.lastPathSegment!!.removePrefix("cache/"))
    }

    fun confirm() = (dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()

    /** Swipes row [i] of the list [list] away to the right, as a finger would. */
    fun swipe(list: Int, i: Int) {
        val rv = view<RecyclerView>(list)
        val item = row(list, i)
        val y = item.top + item.height / 2f
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, 5f, 0)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, 5f + it * rv.width / 10f, it * 20L) }
        send(MotionEvent.ACTION_UP, 5f + rv.width, 220)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    fun sheets(c: Course): List<AttendanceSheet> = db { attendanceSheets.filter { it.course == c } }

    fun student(name: String, universityId: String) = newStudent().also { it.name = name; it.universityId = universityId }
}
