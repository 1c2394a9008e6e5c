/*
 * Adds the helpers that the communication, books and events tests share on top of AppTest's
 * launch, type, click, waitUntil, view and alert. Some helpers find views by walking a dialog's
 * view tree depth first (pager, editText). Others reach private fields by reflection to fire
 * callbacks that the UI would trigger (swipeToRefresh), or answer an activity request the app made
 * (pickImage). Every helper that changes the screen ends with idle() or settle(), so callers see
 * the result right away.
 */
package com.valnoren.fastattendance

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.facultymember.home.FacultyMemberHomeFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.User
import java.io.File

/** Base of the communication, books and events tests: signing in on the login screen, list rows, dialogs, picked images. */
abstract class MessagingTestBase : AppTest() {

    /** Signs [user] in on the login screen and waits for the home screen and the profile. */
    fun signIn(user: User) {
        launch()
        type(R.id.emailEditText, user.email)
        type(R.id.passwordEditText, user.password)
        click(R.id.loginButton)
        waitUntil("home") { current() is StudentHomeFragment || current() is FacultyMemberHomeFragment }
        // The home screen can show before the profile loads, so signing in also waits until the
        // current user's id matches.
        waitUntil("profile") { AuthUserManager.getInstance(activity.applicationContext).currentUser?.userId == user.id }
        settle()
    }

    /** Pulls the screen's list down, as a user asks for fresh data. */
    fun swipeToRefresh() {
        val layout = view<SwipeRefreshLayout>(R.id.swipeContainer)
        // The pull gesture is not simulated: the layout's private mListener is read by reflection
        // and its onRefresh is called directly, after isRefreshing is set as the gesture would set
        // it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        layout.isRefreshing = true
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /**
     * Each row becomes its non-empty texts joined by single spaces, so for example "Notes" and
     * "pdf" give "Notes pdf".
     */
    fun rowTexts(id: Int) = rows(id).map { row -> texts(row).filter { it.isNotEmpty() }.joinToString(" ") }

    /** How many images the image viewer showing has, after closing it; 0 when none shows. */
    fun imagesViewedThenClosed(): Int {
        // Picks the newest showing dialog whose view tree holds a ViewPager.
        val viewer = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && pager(it.window!!.decorView) != null } ?: return 0
        // The count is read from the pager's adapter before the viewer is dismissed.
        return pager(viewer.window!!.decorView)!!.adapter!!.count.also { viewer.dismiss() }
    }

    private fun pager(v: View): ViewPager? = v as? ViewPager
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { pager(g.getChildAt(it)) } }

    /** Taps [item] in the list of the newest alert dialog. */
    fun choose(item: String) {
        val list = alert().listView
        // Matches on the adapter item's toString, and `first` throws when no entry matches.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        // A fresh view is built for the position so that performItemClick can run without the list
        // having laid out its rows.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    /** Ticks [items] in the newest multiple-choice dialog and presses its positive button. */
    fun check(vararg items: String) {
        // Each entry is tapped through choose, which toggles its check in a multiple-choice list.
        items.forEach { choose(it) }
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Answers the gallery request the app just made with one image file. */
    fun pickImage(name: String) {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(PNG) }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The app's pending gallery request is answered with RESULT_OK and a file URI to the PNG
        // written to the cache dir.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    companion object {
        /** A one-pixel PNG. */
        val PNG = ("89504e470d0a1a0a0000000d4948445200000001000000010802000000907753de0000000c49444154789c63504838000001e4" +
            "01419c16e1a00000000049454e44ae426082").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Returns the text of the first item on the primary clip; the !! throws when nothing has been
     * copied.
     */
    fun clipboard() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()
}
