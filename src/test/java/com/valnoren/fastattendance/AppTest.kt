package com.valnoren.fastattendance

import android.app.Dialog
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.soloader.SoLoader
import com.google.android.gms.common.GoogleApiAvailability
import com.squareup.okhttp.Interceptor
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.SingletonHolder
import io.paperdb.Paper
import io.swagger.client.ApiClient
import io.swagger.client.Configuration
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import stubserver.StubServer
import stubserver.User

/** Base of the tests: the stub server, fresh managers and API client per test, and helpers that drive the UI. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImageDecoderShadow::class])
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val server = StubServer

    @Before
    fun resetApp() {
        StubServer.start()
        // The device has Google Play services, as phones that run the app do.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE })
        // Fresco's native loader has no libraries on the JVM; its test mode loads none.
        SoLoader.setInTestMode()
        val field = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        MANAGERS.forEach { name ->
            runCatching { Class.forName("com.valnoren.fastattendance.managers.$name").getDeclaredField("Companion").get(null) }
                .getOrNull()?.let { field.set(it, null) }
        }
        // A fresh client per test (no Authorization header left over), pointed at the stub server's port.
        Configuration.setDefaultApiClient(ApiClient().setBasePath(StubServer.baseUrl).apply {
            httpClient.interceptors().add(Interceptor { chain -> while (callsHeld) Thread.sleep(5); chain.proceed(chain.request()) })
        })
    }

    @Volatile var callsHeld = false

    /** Runs [steps], then goes back, while the API calls they make wait; then the answers come to a screen that is gone. */
    fun leaveBeforeAnswers(steps: () -> Unit) {
        callsHeld = true
        try {
            steps()
            idle()
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // to the end of the leaving screen's animation
        } finally {
            callsHeld = false
        }
        settle()
    }

    /** Holds a finger on [v] for a long press and lifts it: unless the long press is consumed, a click follows. */
    fun longPress(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    /** Calls still running would answer into the next test: each test ends once its calls are handled. */
    @After
    fun finishCalls() = settle()

    /** Starts MainActivity; with [language] the picker is taken as already answered. */
    fun launch(language: String? = "en"): MainActivity {
        if (language != null) {
            Paper.init(RuntimeEnvironment.getApplication())
            Paper.book("settings").write("currentLanguage", language)
            Paper.book("settings").write("isLanguageSelected", true)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds: the API calls answer on OkHttp's threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun newStudent(email: String = "s${System.nanoTime()}@uni.test", password: String = "Secret1!"): User =
        synchronized(StubServer) { StubServer.newUser(email, password, "Student", "Student Name", "Stu", null, 1, "Male", "S-${System.nanoTime() % 100000}") }

    fun newFacultyMember(email: String = "f${System.nanoTime()}@uni.test", password: String = "Secret1!"): User =
        synchronized(StubServer) { StubServer.newUser(email, password, "FacultyMember", "Dr Faculty", "Dr F", "Bio", 1, "Female", null) }

    /** Signs [user] in through the app's own manager, as LoginFragment does, then starts the activity. */
    fun launchAs(user: User): MainActivity {
        Paper.init(RuntimeEnvironment.getApplication())
        val manager = AuthUserManager.getInstance(RuntimeEnvironment.getApplication().applicationContext)
        var done = false
        var error: String? = null
        manager.logIn(user.email, user.password) { e -> error = e; done = true }
        waitUntil("log in") { done }
        if (error != null) fail(error)
        done = false
        manager.loadCurrentUserProfile { done = true }
        waitUntil("current user") { done }
        return launch()
    }

    /** Waits until the API calls made so far are answered and their handlers have run. */
    fun settle() {
        val calls = Configuration.getDefaultApiClient().httpClient.dispatcher
        do {
            waitUntil("calls answered") { calls.runningCallCount == 0 }
            idle()
        } while (calls.runningCallCount > 0)
    }

    fun current(): Fragment? = activity.supportFragmentManager.fragments.lastOrNull { it.isVisible }

    inline fun <reified T : Fragment> waitForScreen(): T {
        waitUntil("screen ${T::class.java.simpleName}") { current() is T }
        settle()
        return current() as T
    }

    fun <T : View> view(id: Int): T = current()!!.requireView().findViewById<T>(id) ?: throw AssertionError("no view $id")

    /** Clicks, then waits for the calls the click made, as their answers may touch the screen. */
    fun click(id: Int) {
        view<View>(id).performClick()
        settle()
    }

    /** The rows list [id] shows, laid out large enough for all of them, top to bottom. */
    fun rows(id: Int): List<View> {
        val list = view<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedWith(compareBy({ it.top }, { it.left }))
    }

    /** The newest alert dialog showing (progress and success huds are plain dialogs). */
    fun alert(): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }

    fun type(id: Int, text: String) {
        view<TextView>(id).text = text
    }

    /** The texts shown by the newest dialog, or "" when none shows. */
    fun dialogText(): String {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return ""
        if (!dialog.isShowing) return ""
        return texts(dialog.window!!.decorView).joinToString("\n")
    }

    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        val MANAGERS = listOf("AuthUserManager", "ActivitiesManager", "AdManager", "BroadcastManager", "ChatManager",
            "ConversationManager", "CourseMaterialManager", "DateHelper", "EventManager", "PostManager", "GoUniDriveManager",
            "facultymember.ExamManager", "facultymember.ExamTemplateManager", "facultymember.FacultyMemberAttendanceManager",
            "facultymember.FacultyMemberCourseExcuseManager", "facultymember.FacultyMemberCourseManager",
            "facultymember.FacultyMemberPollManager", "facultymember.FacultyMemberStudentManager",
            "facultymember.FacultyMemberWarningManager", "student.StudentAttendanceManager", "student.StudentCourseManager",
            "student.StudentExcuseManager", "student.StudentPollManager", "student.StudentProfileManager",
            "student.StudentWarningManager")
    }

    /** FileProvider keeps its roots in a static cache, which would point into an earlier test's data folder. */
    @Before
    fun resetFileProvider() = (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
