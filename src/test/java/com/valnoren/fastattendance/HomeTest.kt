/*
 * Tests the home screens of students and faculty members against the stub server: which screen
 * each tile opens, the unseen-activity badge, banner and special ads, paging and filtering of the
 * activity feed, help videos, and push registration. Two extension helpers come first, one to
 * reach a RecyclerView row and one to pick from a list dialog. Test-side changes to server data
 * are wrapped in `synchronized(server)`, and the @After hook clears ads so a later test's home
 * does not start on an ad. Many tests launch, wait for a screen and change data, then check that
 * the badge or the list follows after a reload.
 */
package com.valnoren.fastattendance

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.okhttp.Interceptor
import com.valnoren.fastattendance.facultymember.activities.FacultyMemberActivitiesFragment
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberAttendanceMenuFragment
import com.valnoren.fastattendance.facultymember.communication.FacultyMemberCommunicationMenuFragment
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastDetailFragment
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.exam.ExamMenuFragment
import com.valnoren.fastattendance.facultymember.home.FacultyMemberHomeFragment
import com.valnoren.fastattendance.facultymember.material.FacultyMemberMaterialMenuFragment
import com.valnoren.fastattendance.facultymember.profile.FacultyMemberProfileFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.AdViewerFragment
import com.valnoren.fastattendance.shared.BadgeView
import com.valnoren.fastattendance.shared.books.BooksFragment
import com.valnoren.fastattendance.shared.events.EventsFragment
import com.valnoren.fastattendance.shared.help.ContactUsFragment
import com.valnoren.fastattendance.shared.help.YoutubeFragment
import com.valnoren.fastattendance.student.activities.StudentActivitiesFragment
import com.valnoren.fastattendance.student.attendance.StudentAttendanceMenuFragment
import com.valnoren.fastattendance.student.communication.StudentCommunicationMenuFragment
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import com.valnoren.fastattendance.student.poll.StudentMaterialMenuFragment
import com.valnoren.fastattendance.student.profile.StudentProfileFragment
import com.valnoren.fastattendance.student.warning.StudentWarningsFragment
import io.paperdb.Paper
import io.swagger.client.Configuration
import io.swagger.client.model.ActivityOutputModel.TypeEnum
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ss.com.bannerslider.Slider
import stubserver.User
import stubserver.ads
import stubserver.devices
import stubserver.newAd
import stubserver.newSpecialAd
import stubserver.specialAds
import java.io.IOException
import java.time.Duration
import kotlin.reflect.KClass

/** The row at [position] of a RecyclerView, scrolled into view. */
fun AppTest.row(rv: RecyclerView, position: Int): View {
    // Scrolls first and then idles so the layout runs; without that the holder may not exist, and
    // the `!!` below throws NullPointerException.
    rv.scrollToPosition(position)
    idle()
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Picks item [index] of the list dialog on top (confirmations and long-press menus). */
fun AppTest.chooseInDialog(index: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
    // Idles after the item click so the dialog's click handler runs before the caller goes on.
    idle()
}

/**
 * Each test starts the app as a fresh user made by `newStudent()` or `newFacultyMember()`, so
 * counts and feeds begin empty apart from what the test records.
 */
class HomeTest : AppTest() {

    @After
    fun removeAds() = synchronized(server) {
        ads.clear()
        specialAds.clear()
    }

    /**
     * Records an activity sent to `to`; `seen` is applied through the creation block, so an
     * activity can be stored as already seen.
     */
    private fun record(to: User, type: TypeEnum, from: User?, content: String, seen: Boolean = false) =
        synchronized(server) { server.activity(to, type, from, null, content) { it.isSeen = seen } }

    /**
     * The badge is the one BadgeView among the activities button's siblings; `single()` fails if
     * there is none or more than one.
     */
    private fun badge(): BadgeView =
        (view<View>(R.id.activitiesButtom).parent as ViewGroup).let { p -> (0 until p.childCount).map { p.getChildAt(it) } }
            .filterIsInstance<BadgeView>().single()

    /**
     * Presses back and waits until the current fragment is an instance of the given home class.
     */
    private fun back(home: KClass<out Fragment>) {
        activity.onBackPressed()
        waitUntil("back on ${home.simpleName}") { home.isInstance(current()) }
    }

    /**
     * For each tile: click it, wait for its screen, and let its loads finish before going back. It
     * settles again afterwards, so no answer from one screen reaches the next tile.
     */
    private fun opensEach(home: KClass<out Fragment>, tiles: List<Pair<Int, KClass<out Fragment>>>) = tiles.forEach { (id, screen) ->
        click(id)
        waitUntil("tile opens ${screen.simpleName}") { screen.isInstance(current()) }
        settle()
        back(home)
        settle()
    }

    @Test
    fun studentHomeTilesOpenTheirScreensAndTheBadgeCountsUnseenActivities() {
        val student = newStudent()
        val teacher = newFacultyMember()
        // One unseen and one seen activity, so the first badge must read 1.
        record(student, TypeEnum.PRIVATEMESSAGE, teacher, "Hello")
        record(student, TypeEnum.WARNINGMESSAGE, teacher, "Absent", seen = true)
        launchAs(student)
        waitForScreen<StudentHomeFragment>()
        waitUntil("badge 1") { badge().isShown && badge().text == "1" }
        // Added after launch, so the badge stays at 1 until the feed loads; then it reads 2
        // unseen.
        record(student, TypeEnum.BROADCASTMESSAGE, teacher, "Exam moved")
        opensEach(StudentHomeFragment::class, listOf(R.id.attendanceImageView to StudentAttendanceMenuFragment::class,
            R.id.coursesImageView to StudentCoursesFragment::class, R.id.messagesImageView to StudentCommunicationMenuFragment::class,
            R.id.materialImageView to StudentMaterialMenuFragment::class, R.id.activitiesButtom to StudentActivitiesFragment::class,
            R.id.booksImageView to BooksFragment::class, R.id.eventsImageView to EventsFragment::class,
            R.id.settingsButton to StudentProfileFragment::class, R.id.helpButton to YoutubeFragment::class,
            R.id.contactUsButtom to ContactUsFragment::class))
        // The feed's load (activities tile) broadcasts "activities-updated", which the home's badge follows.
        assertEquals("2", badge().text)
    }

    @Test
    fun facultyMemberHomeTilesOpenTheirScreensAndTheBadgeFollowsTheFeed() {
        val teacher = newFacultyMember()
        // One unseen request makes the badge read 1. Every activity is then marked seen on the
        // server only, so the badge clears once the feed tile reloads it.
        record(teacher, TypeEnum.EXCUSEREQUEST, newStudent(), "Sick")
        launchAs(teacher)
        waitForScreen<FacultyMemberHomeFragment>()
        waitUntil("badge 1") { badge().isShown && badge().text == "1" }
        synchronized(server) { server.activities[teacher.id]!!.forEach { it.isSeen = true } }
        opensEach(FacultyMemberHomeFragment::class, listOf(R.id.attendanceImageView to FacultyMemberAttendanceMenuFragment::class,
            R.id.coursesImageView to FacultyMemberCoursesFragment::class, R.id.studentsImageView to FacultyMemberCoursesFragment::class,
            R.id.messagesImageView to FacultyMemberCommunicationMenuFragment::class,
            R.id.materialImageView to FacultyMemberMaterialMenuFragment::class,
            R.id.activitiesButtom to FacultyMemberActivitiesFragment::class, R.id.booksImageView to ExamMenuFragment::class,
            R.id.eventsImageView to EventsFragment::class, R.id.settingsButton to FacultyMemberProfileFragment::class,
            R.id.helpButton to YoutubeFragment::class, R.id.contactUsButtom to ContactUsFragment::class))
        assertFalse(badge().isShown)
    }

    @Test
    fun homeShowsTheBannerAdsAndTheSpecialAdOncePerAd() {
        server.newAd("<p>Bookshop sale</p>", 0xCC3333)
        server.newAd("<p>Campus fair</p>", 0x3366CC)
        // The special ad's HTML carries the placeholder `{AccessToken}`, which must be replaced by
        // the signed-in user's access token before it is loaded.
        server.newSpecialAd("", "<a href=\"http://localhost/offer?token={AccessToken}\">Offer</a>", 0x33AA55)
        val student = newStudent()
        launchAs(student)
        // The special ad is shown before the home screen.
        waitForScreen<AdViewerFragment>()
        val token = AuthUserManager.getInstance(activity.applicationContext).authUser!!.accessToken
        assertEquals("<a href=\"http://localhost/offer?token=$token\">Offer</a>",
            shadowOf(view<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)
        back(StudentHomeFragment::class)
        val slider = view<Slider>(R.id.adBanner)
        waitUntil("banner") { slider.isShown }
        // The slider's first child is the RecyclerView of slides, one for each banner ad.
        val slides = slider.getChildAt(0) as RecyclerView
        assertEquals(2, slides.adapter!!.itemCount)
        // Tapping the second slide opens that ad's HTML in the ad viewer.
        row(slides, 1).performClick()
        waitForScreen<AdViewerFragment>()
        assertEquals("<p>Campus fair</p>", shadowOf(view<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)

        // A later start asks again, but the same special ad is not shown twice; a new one is.
        val asked = server.requests.count { it == "GET /api/Ad/GetSpecialAd" }
        launch()
        waitUntil("special ad asked again") { server.requests.count { it == "GET /api/Ad/GetSpecialAd" } > asked }
        settle()
        assertTrue(current() is StudentHomeFragment)
        // A different special ad is shown on the next launch.
        server.newSpecialAd("", "<p>New term</p>", 0xAA33AA)
        launch()
        waitForScreen<AdViewerFragment>()
    }

    @Test
    fun studentFeedPagesMarksSeenFiltersAndOpensItems() {
        val student = newStudent()
        val teacher = newFacultyMember()
        val course = server.newCourse(teacher) { it.title = "Physics" }
        // Holds 101 broadcast notes plus one warning, 102 items in all, so a page of 100 leaves
        // two items for page 2. The warning is added last, and the first row shows it.
        repeat(101) { synchronized(server) { server.activity(student, TypeEnum.BROADCASTMESSAGE, teacher, course, "Note $it") } }
        synchronized(server) { server.activity(student, TypeEnum.WARNINGMESSAGE, teacher, course, "Late") { it.createdAt = DateTime.now().withTime(15, 30, 0, 0) } }
        // The first request for the second page fails, as on a lost connection, whenever the list asks for it.
        var pageTwoFailed = false
        Configuration.getDefaultApiClient().httpClient.interceptors().add(Interceptor { chain ->
            if (!pageTwoFailed && chain.request().urlString().contains("pageNumber=2")) {
                pageTwoFailed = true
                throw IOException("offline")
            }
            chain.proceed(chain.request())
        })
        launchAs(student)
        waitForScreen<StudentHomeFragment>()
        click(R.id.activitiesButtom)
        val feed = waitForScreen<StudentActivitiesFragment>()
        val rows = view<RecyclerView>(R.id.activitiesRecyclerView)
        // The first page holds 100 items.
        waitUntil("first page") { rows.adapter!!.itemCount == 100 }
        // The first five non-empty texts of the warning row: type label, new label, sender name,
        // course title and content. The last text is its date at 15:30:00.
        assertEquals(listOf(activity.getString(R.string.warning), activity.getString(R.string.newLabel), "Dr F", "Physics", "Late"),
            texts(row(rows, 0)).filter { it.isNotEmpty() }.take(5))
        assertTrue(texts(row(rows, 0)).last().matches(Regex("\\d{4}-\\d\\d-\\d\\d 15:30:00")))
        // A page that failed is asked for again when the end of the list shows again.
        row(rows, 99)
        settle()
        row(rows, 0)
        row(rows, 50)
        row(rows, 99)
        waitUntil("second page") { rows.adapter!!.itemCount == 102 }
        settle()

        // The first long-press choice marks the item seen. The unseen list then starts with "Note
        // 100", and the server records it as seen.
        longPress(row(rows, 0))
        assertTrue(current() is StudentActivitiesFragment)
        chooseInDialog(0)
        waitUntil("marked seen") { feed.adapter!!.data[0].content == "Note 100" }
        assertEquals(true, server.activities[student.id]!!.first().isSeen)

        // The All filter brings the warning back to the top.
        view<RadioButton>(R.id.allRadioButton).performClick()
        waitUntil("all items") { feed.adapter!!.data.size == 100 && feed.adapter!!.data[0].content == "Late" }
        assertFalse(row(rows, 0).findViewById<View>(R.id.seenTextView).isShown)
        row(rows, 0).performClick()
        waitForScreen<StudentWarningsFragment>()

        // Back home and in again: the feed starts on "Unseen" again, and the badge follows it.
        back(StudentActivitiesFragment::class)
        back(StudentHomeFragment::class)
        click(R.id.activitiesButtom)
        val again = waitForScreen<StudentActivitiesFragment>()
        assertTrue(view<RadioButton>(R.id.unseenRadioButton).isChecked)
        waitUntil("unseen items") { again.adapter!!.data.size == 100 && again.adapter!!.data[0].content == "Note 100" }
        back(StudentHomeFragment::class)
        // 102 activities less the one marked seen leave 101 unseen, and the badge shows that
        // count.
        assertEquals("101", badge().text)
    }

    @Test
    fun answersComingAfterTheirScreenIsLeftOrCoveredAreHarmless() {
        server.newAd("<p>Bookshop sale</p>", 0xCC3333)
        val student = newStudent()
        record(student, TypeEnum.PRIVATEMESSAGE, newFacultyMember(), "Hello")
        launchAs(student)
        waitForScreen<StudentHomeFragment>()
        // Opens the feed and leaves it before its load answers; the app must come back to the home
        // screen.
        leaveBeforeAnswers { view<View>(R.id.activitiesButtom).performClick() }
        waitForScreen<StudentHomeFragment>()
        click(R.id.activitiesButtom)
        waitForScreen<StudentActivitiesFragment>()
        val rows = view<RecyclerView>(R.id.activitiesRecyclerView)
        waitUntil("feed") { rows.adapter!!.itemCount == 1 }
        // Marks an item seen and leaves before that answer comes.
        leaveBeforeAnswers { row(rows, 0).performLongClick(); chooseInDialog(0) }
        waitForScreen<StudentHomeFragment>()
        // Started again, the home's banner comes while the feed covers the home, and shows once back on it.
        callsHeld = true
        launch()
        view<View>(R.id.activitiesButtom).performClick()
        idle()
        callsHeld = false
        settle()
        back(StudentHomeFragment::class)
        waitUntil("banner") { view<Slider>(R.id.adBanner).isShown }
    }

    @Test
    fun facultyMemberFeedShowsItsTextsMarksSeenAndOpensItems() {
        val teacher = newFacultyMember()
        val student = newStudent()
        val course = server.newCourse(teacher) { it.title = "Chemistry" }
        synchronized(server) {
            // Two activities: "Question", and "Thanks" with a broadcast id of 7 and a time of
            // 15:30. "Thanks" shows in row 0.
            server.activity(teacher, TypeEnum.PRIVATEMESSAGE, student, course, "Question")
            server.activity(teacher, TypeEnum.COMMENTONBROADCASTMESSAGE, student, course, "Thanks") {
                it.broadcastMessageId = 7L
                it.createdAt = DateTime.now().withTime(15, 30, 0, 0)
            }
        }
        launchAs(teacher)
        waitForScreen<FacultyMemberHomeFragment>()
        click(R.id.activitiesButtom)
        val feed = waitForScreen<FacultyMemberActivitiesFragment>()
        val rows = view<RecyclerView>(R.id.activitiesRecyclerView)
        waitUntil("feed") { rows.adapter!!.itemCount == 2 }
        val texts = texts(row(rows, 0)).filter { it.isNotEmpty() }
        assertEquals(listOf(activity.getString(R.string.commentOnBroadcast), activity.getString(R.string.newLabel), "Stu",
            "Chemistry", "Thanks"), texts.take(5))
        // The sixth non-empty text is the row's date.
        assertTrue(texts[5].matches(Regex("\\d{4}-\\d\\d-\\d\\d 15:30:00")))

        // Marking "Question" seen leaves one item in the Unseen list.
        longPress(row(rows, 1))
        assertTrue(current() is FacultyMemberActivitiesFragment)
        chooseInDialog(0)
        waitUntil("marked seen") { rows.adapter!!.itemCount == 1 }
        view<RadioButton>(R.id.allRadioButton).performClick()
        waitUntil("all items") { feed.adapter!!.data.size == 2 }
        back(FacultyMemberHomeFragment::class)
        click(R.id.activitiesButtom)
        val again = waitForScreen<FacultyMemberActivitiesFragment>()
        // After going back home and in again, the feed starts on Unseen with only "Thanks".
        waitUntil("unseen items") { again.adapter!!.data.map { it.content } == listOf("Thanks") }
        row(view(R.id.activitiesRecyclerView), 0).performClick()
        // Opening a broadcast comment goes to the broadcast detail, whose broadcast id must be the
        // activity's 7.
        assertEquals(7L, waitForScreen<FacultyMemberBroadcastDetailFragment>().broadcastMessage!!.id)
    }

    @Test
    fun leavingTheFacultyFeedBeforeItAnswersIsHarmless() {
        val teacher = newFacultyMember()
        record(teacher, TypeEnum.EXCUSEREQUEST, newStudent(), "Sick")
        launchAs(teacher)
        waitForScreen<FacultyMemberHomeFragment>()
        // Leaves the faculty feed before its first load answers, then opens it for real.
        leaveBeforeAnswers { view<View>(R.id.activitiesButtom).performClick() }
        click(R.id.activitiesButtom)
        val rows = view<RecyclerView>(R.id.activitiesRecyclerView)
        waitUntil("feed") { rows.adapter!!.itemCount == 1 }
        // Marks an item seen and leaves before that answer comes; the app must end on the faculty
        // home.
        leaveBeforeAnswers { row(rows, 0).performLongClick(); chooseInDialog(0) }
        waitForScreen<FacultyMemberHomeFragment>()
    }

    @Test
    fun helpPlaysThePlaylistOfTheUserTypeAndLanguageAndContactUsOpens() {
        launchAs(newStudent())
        waitForScreen<StudentHomeFragment>()
        // The language is written to the settings book before the help tile is tapped, so the help
        // screen picks the playlist for this language.
        Paper.book("settings").write("currentLanguage", "ar")
        click(R.id.helpButton)
        waitForScreen<YoutubeFragment>()
        assertTrue(shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl.contains("v=jTchz_7r6CA"))

        // A faculty member's help must load a different video from a student's.
        launchAs(newFacultyMember())
        waitForScreen<FacultyMemberHomeFragment>()
        click(R.id.helpButton)
        waitForScreen<YoutubeFragment>()
        assertTrue(shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl.contains("v=LfR6vpt8mB4"))
        back(FacultyMemberHomeFragment::class)
        // The contact screen must show the contact text, and its back bar returns to the home
        // screen.
        click(R.id.contactUsButtom)
        waitForScreen<ContactUsFragment>()
        assertTrue(texts(current()!!.requireView()).contains(activity.getString(R.string.contactUsText)))
        click(R.id.backBarButton)
        waitForScreen<FacultyMemberHomeFragment>()
    }

    @Test
    fun studentHomeRegistersThePushTokenAndMessagesShowANotification() {
        val student = newStudent()
        launchAs(student)
        waitForScreen<StudentHomeFragment>()
        settle()
        // Making the token starts the instance-id service, which the system runs: it stores the token.
        val app = RuntimeEnvironment.getApplication()
        val token = FirebaseInstanceId.getInstance().token
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle()
        assertEquals(token, app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("deviceToken", ""))
        // The next home start sends it: a device handle, then the registration.
        launch()
        waitForScreen<StudentHomeFragment>()
        waitUntil("registered") { synchronized(server) { devices.values.any { it.user == student } } }
        val device = synchronized(server) { devices.values.single { it.user == student } }
        assertEquals(token, device.token)
        assertEquals(1, server.requests.count { it == "POST /api/PushNotification/CreateDeviceHandle" })

        // A messaging event whose "msg" extra holds the text must post exactly one notification on
        // channel "default" with that text as its content.
        Robolectric.buildService(MyFirebaseMessagingService::class.java,
            Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "Class cancelled")).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("default", notification.channelId)
        assertEquals("Class cancelled", shadowOf(notification).contentText)
    }
}
