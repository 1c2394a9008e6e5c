/*
 * The student home screen. When setUpUI runs, it sends the registration token through the hosting
 * MainActivity, wires each tile and button to push a new fragment onto the navigation stack, and
 * starts loading activities, banner ads and a special ad. A badge on the activities button is
 * updated by a local broadcast receiver for "activities-updated", which is registered in setUpUI
 * and unregistered in onDestroy. Ad results arrive in callbacks that show or hide the banner
 * slider. The last special ad id shown is kept in shared preferences so that the same ad does not
 * open twice in a row.
 */
package com.valnoren.fastattendance.student.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valnoren.fastattendance.MainActivity
import com.valnoren.fastattendance.AdSliderAdapter
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.AdManager
import com.valnoren.fastattendance.shared.AdViewerFragment
import com.valnoren.fastattendance.shared.BadgeView
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.books.BooksFragment
import com.valnoren.fastattendance.shared.events.EventsFragment
import com.valnoren.fastattendance.shared.help.ContactUsFragment
import com.valnoren.fastattendance.shared.help.YoutubeFragment
import com.valnoren.fastattendance.student.activities.StudentActivitiesFragment
import com.valnoren.fastattendance.student.attendance.StudentAttendanceMenuFragment
import com.valnoren.fastattendance.student.communication.StudentCommunicationMenuFragment
import com.valnoren.fastattendance.student.courses.StudentCourseDetailFragment
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment
import com.valnoren.fastattendance.student.poll.StudentMaterialMenuFragment
import com.valnoren.fastattendance.student.profile.StudentProfileFragment
import ss.com.bannerslider.Slider

class StudentHomeFragment : BaseFragment() {

    /**
     * Created in initBadge and null until then, so the receiver and initBadge reach it only
     * through safe calls.
     */
    var activitiesBadgeCount: BadgeView? = null

    companion object {

        /**
         * This method is used to get new instance dynamically
         */
        fun newInstance(): StudentHomeFragment {
            return StudentHomeFragment()
        }
    }


    /**
     * Reads the total from ActivitiesManager on each broadcast and shows it when above zero; a
     * count of zero or below sets the badge to 0.
     */
    val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var activityManager = ActivitiesManager.getInstance(context.applicationContext)
            if (activityManager.allActivities() > 0) {
                activitiesBadgeCount?.setBadgeCount(activityManager.allActivities())
            } else {
                activitiesBadgeCount?.setBadgeCount(0)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_home, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        sendToken()
        // Registered before initBadge runs, so a broadcast that arrives first hits a null badge
        // and is ignored through the safe call.
        LocalBroadcastManager.getInstance(context!!.applicationContext).registerReceiver(
                mMessageReceiver, IntentFilter("activities-updated"))

        // Needs the inflated view, because initBadge looks up the activities button with view!!.
        initBadge(this.context!!)

        view!!.findViewById<ImageView>(R.id.attendanceImageView).setOnClickListener {
            val fragment = StudentAttendanceMenuFragment ()
            fragmentNavigation?.pushFragment(fragment)
        }

        view!!.findViewById<ImageView>(R.id.coursesImageView).setOnClickListener {
            val fragment = StudentCoursesFragment()
            // Opens the course list in browsing mode; picking a course pushes that course's detail
            // fragment rather than returning a selection.
            fragment.isCourseSelectionOnly = false
            fragment.courseSelectedHandler = {course->
                val detailFragment = StudentCourseDetailFragment()
                detailFragment.course = course
                fragmentNavigation?.pushFragment(detailFragment)
            }
            fragmentNavigation?.pushFragment(fragment)
        }
        view!!.findViewById<ImageView>(R.id.messagesImageView).setOnClickListener {
            val fragment = StudentCommunicationMenuFragment ()
            fragmentNavigation?.pushFragment(fragment)
        }

        // From here on the lookups use ?., so a layout without that id leaves the listener unset
        // instead of throwing; the three lookups above would throw.
        view!!.findViewById<ImageView>(R.id.materialImageView)?.setOnClickListener {
            val fragment = StudentMaterialMenuFragment ()
            fragmentNavigation?.pushFragment(fragment)
        }

        view!!.findViewById<ImageButton>(R.id.activitiesButtom)?.setOnClickListener {
            val fragment = StudentActivitiesFragment ()
            fragmentNavigation?.pushFragment(fragment)
        }
        view!!.findViewById<ImageView>(R.id.booksImageView)?.setOnClickListener {
            val fragment = BooksFragment ()
            fragmentNavigation?.pushFragment(fragment)
        }
        view!!.findViewById<ImageView>(R.id.eventsImageView)?.setOnClickListener {
            val fragment = EventsFragment ()
            fragmentNavigation?.pushFragment(fragment)
        }


        view!!.findViewById<ImageButton>(R.id.settingsButton)?.setOnClickListener {
            val fragment = StudentProfileFragment()
            fragmentNavigation?.pushFragment(fragment)
        }

        view!!.findViewById<ImageButton>(R.id.helpButton)?.setOnClickListener {
            val fragment = YoutubeFragment()
            fragmentNavigation?.pushFragment(fragment)
        }



        view!!.findViewById<ImageButton>(R.id.contactUsButtom)?.setOnClickListener {
            val fragment = ContactUsFragment()
            fragmentNavigation?.pushFragment(fragment)
        }

        // Loading starts only after every listener is wired, so callbacks find a fully set up
        // screen.
        loadActivities()
        loadAds()
        loadSpecialAd()

    }

    /**
     * A null callback argument means the load succeeded. With at least one ad, the slider is shown
     * with a six-second interval and loops only for two or more ads; for example, one ad is shown
     * without looping. An empty list and a failure both reset the slider to an empty adapter and
     * hide it.
     */
    fun loadAds() {
        val adManager = AdManager.getInstance(context!!.applicationContext)
        adManager.loadAdBanner {
            if (it == null) {
                val count = adManager.ads?.ads?.size ?: 0;
                if (count > 0) {
                    rootView?.findViewById<Slider>(R.id.adBanner)?.visibility = View.VISIBLE
                    var adapter = AdSliderAdapter();
                    adapter.ads = adManager.ads
                    rootView?.findViewById<Slider>(R.id.adBanner)?.setAdapter(adapter)
                    rootView?.findViewById<Slider>(R.id.adBanner)?.interval = 6000
                    if ((adManager.ads?.ads?.size ?: 0) > 1) {
                        rootView?.findViewById<Slider>(R.id.adBanner)?.setLoopSlides(true)
                    } else {
                        rootView?.findViewById<Slider>(R.id.adBanner)?.setLoopSlides(false)
                    }

                    // The clicked position indexes the manager's ad list as it stands at click
                    // time, and that ad's description is shown as HTML.
                    rootView?.findViewById<Slider>(R.id.adBanner)?.setOnSlideClickListener { position ->

                        val ad = AdManager.getInstance(context!!.applicationContext).ads?.ads?.get(position)

                        val fragment = AdViewerFragment()
                        fragment.htmlString = ad?.description
                        fragmentNavigation?.pushFragment(fragment)

                    }


                } else {
                    // Uses the same reset as the failure branch below, so an empty result leaves
                    // no stale slides behind.
                    rootView?.findViewById<Slider>(R.id.adBanner)?.setAdapter(AdSliderAdapter())
                    rootView?.findViewById<Slider>(R.id.adBanner)?.setLoopSlides(false)
                    rootView?.findViewById<Slider>(R.id.adBanner)?.visibility = View.GONE
                }
            } else {
                rootView?.findViewById<Slider>(R.id.adBanner)?.setAdapter(AdSliderAdapter())
                rootView?.findViewById<Slider>(R.id.adBanner)?.setLoopSlides(false)
                rootView?.findViewById<Slider>(R.id.adBanner)?.visibility = View.GONE
            }
        }
    }

    fun loadSpecialAd() {
        AdManager.getInstance(context!!.applicationContext).getSpecialAd("") { ad, error ->

            if (ad != null) {

                var sharedPref = context!!.applicationContext.getSharedPreferences("AdInfo", Context.MODE_PRIVATE)
                var editor = sharedPref.edit()
                // Returns -1 when no ad has been recorded yet.
                var lastDisplayedAdId = sharedPref.getLong("AdId", -1)
                // Only show the special ad once per ad id
                if (ad.id != lastDisplayedAdId) {
                    editor.putLong("AdId", ad.id!!)
                    // commit writes synchronously, so the id is stored before the viewer is
                    // pushed.
                    editor.commit()

                    var fragment = AdViewerFragment()
                    fragment.htmlString = ad.body
                    fragmentNavigation?.pushFragment(fragment)
                }
            }

        }
    }

    fun loadActivities() {
        val activityManager = ActivitiesManager.getInstance(this.context!!.applicationContext);
        // The completion callback is empty; the badge changes only through mMessageReceiver.
        activityManager.loadPagedActivities {

        }
    }

    fun initBadge(context: Context) {
        this.activitiesBadgeCount = BadgeView(context)
        // The badge sits on the same activitiesButtom that opens the activities list.
        this.activitiesBadgeCount?.setTargetView(view!!.findViewById<ImageButton>(R.id.activitiesButtom))
    }

    override fun onDestroy() {
        // Uses the same application-context manager as the registration; context!! requires the
        // fragment to still be attached at this point.
        LocalBroadcastManager.getInstance(context!!.applicationContext).unregisterReceiver(
                mMessageReceiver)

        super.onDestroy()
    }

    fun sendToken() {
        (this.activity as MainActivity).sendRegistrationToServer();
    }
}
