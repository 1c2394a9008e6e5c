package com.valnoren.fastattendance

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.SingletonHolder
import io.paperdb.Paper
import io.swagger.client.Configuration
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.User
import java.time.Duration

/** Helpers of the poll, material and exam tests: rows of lists, list dialogs, and time for delayed work. */
abstract class ClassroomTest : AppTest() {

    /** Sets up what a sign-in and the home screens need, and clears what earlier tests left. */
    @Before
    fun initPaper() {
        val app = RuntimeEnvironment.getApplication()
        Paper.init(app)
        // The meta-data that play-services-basement's manifest brings in a merged manifest, which the home's Play
        // Services check requires.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply { putInt("com.google.android.gms.version", 12451000) }
        // Screens of earlier tests stay registered for local broadcasts; each test starts with none, and no requests.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        server.requests.clear()
    }

    /**
     * Signs [user] in through AuthUserManager as launchAs does, then starts the app as after a restart, from the saved
     * session: the manager sets isLoggedIn only when it starts, so after launchAs the app still shows the login screen.
     */
    fun signIn(user: User): MainActivity {
        val context = RuntimeEnvironment.getApplication().applicationContext
        var error: String? = "pending"
        AuthUserManager.getInstance(context).logIn(user.email, user.password) { error = it }
        waitUntil("log in") { error != "pending" }
        assertNull(error)
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(AuthUserManager, null)
        launch()
        // The home's own loads answer before the test leaves it (their handlers need the home's view).
        settle()
        return activity
    }

    /** Waits until no request is running and their handlers have run. */
    fun settle() = repeat(2) { waitUntil("requests answered") { Configuration.getDefaultApiClient().httpClient.dispatcher.runningCallCount == 0 } }

    /** The bound rows of list [id] on the current screen, laid out large enough for all of them. */
    fun rows(id: Int): List<View> {
        val list = view<RecyclerView>(id)
        val size = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 20000, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs [each] on the row of every position of list [id], scrolled into view, until it gives a value. */
    fun <T> eachRow(id: Int, each: (View) -> T?): T? {
        val list = view<RecyclerView>(id)
        val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(i)
            list.measure(size, size)
            list.layout(0, 0, 2000, 2000)
            each(list.findViewHolderForAdapterPosition(i)?.itemView ?: continue)?.let { return it }
        }
        return null
    }

    fun rowTexts(id: Int): List<String> = mutableListOf<String>().also { all -> eachRow(id) { all.add(texts(it).joinToString(" ")); null } }

    fun row(id: Int, text: String): View = eachRow(id) { row -> row.takeIf { texts(row).any { it.contains(text) } } }
        ?: throw AssertionError("no row '$text' in ${rowTexts(id)}")

    /** The newest of the app's alert dialogs still showing (progress HUDs are plain dialogs). */
    fun alert(): AlertDialog = ShadowDialog.getShownDialogs().last { it is AlertDialog && it.isShowing } as AlertDialog

    /** Taps the item [text] of the newest list dialog. */
    fun chooseItem(text: String) {
        val list = alert().listView
        val i = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == text } ?: throw AssertionError("no item $text")
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    fun press(which: Int = AlertDialog.BUTTON_POSITIVE) {
        alert().getButton(which).performClick()
        idle()
    }

    /** waitUntil that lets the main looper's clock run on, for screens that close after a delay. */
    fun waitWithClock(what: String, condition: () -> Boolean) = waitUntil(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }
}
