/*
 * The home screen for a faculty member. When the base class calls setUpUI, the screen sends the
 * device token and wires each menu tile to push its screen through fragmentNavigation. It then
 * starts loading activities, the ad banner and the special ad. A local broadcast receiver listens
 * for "activities-updated" and copies the ActivitiesManager count onto a badge drawn over the
 * activities button. Ads come from AdManager: the banner slider shows only when ads exist, and a
 * special ad is remembered by id in the "AdInfo" preferences. The receiver is registered in
 * setUpUI and removed in onDestroy, so those two calls must stay paired.
 */
package com.valnoren.fastattendance.facultymember.home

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
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.AdSliderAdapter
import com.valnoren.fastattendance.facultymember.activities.FacultyMemberActivitiesFragment
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberAttendanceMenuFragment
import com.valnoren.fastattendance.facultymember.communication.FacultyMemberCommunicationMenuFragment
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCourseDetailFragment
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.exam.ExamMenuFragment
import com.valnoren.fastattendance.facultymember.material.FacultyMemberMaterialMenuFragment
import com.valnoren.fastattendance.facultymember.profile.FacultyMemberProfileFragment
import com.valnoren.fastattendance.facultymember.students.FacultyMemberCourseStudentsFragment
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.AdManager
import com.valnoren.fastattendance.shared.AdViewerFragment
import com.valnoren.fastattendance.shared.BadgeView
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.events.EventsFragment
import com.valnoren.fastattendance.shared.help.ContactUsFragment
import com.valnoren.fastattendance.shared.help.YoutubeFragment

import ss.com.bannerslider.Slider

class FacultyMemberHomeFragment : BaseFragment() {
    companion object {
        fun newInstance(): FacultyMemberHomeFragment = FacultyMemberHomeFragment()
    }

    /**
     * The badge is created in initBadge and stays null until then. The safe calls in the receiver
     * ignore any broadcast that arrives before setUpUI reaches initBadge.
     */
    var activitiesBadgeCount: BadgeView? = null
    val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val activitiesManager = ActivitiesManager.getInstance(context.applicationContext)
            // Any count above zero is shown as is, and anything else is shown as 0. For example, 3
            // shows 3, while 0 or a negative value shows 0.
            if (activitiesManager.allActivities() > 0) {
                activitiesBadgeCount?.setBadgeCount(activitiesManager.allActivities())
            } else {
                activitiesBadgeCount?.setBadgeCount(0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_home, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        sendToken()
        // The receiver is registered on the application context's LocalBroadcastManager. onDestroy
        // must unregister it from that same instance.
        LocalBroadcastManager.getInstance(context!!.applicationContext).registerReceiver(
                mMessageReceiver,
                IntentFilter("activities-updated"))
        // The badge needs the inflated view to find the activities button, so it is set up here
        // rather than at construction.
        initBadge(context!!)
        requireView().findViewById<ImageView>(R.id.attendanceImageView).setOnClickListener {
            fragmentNavigation?.pushFragment(FacultyMemberAttendanceMenuFragment())
        }
        requireView().findViewById<ImageView>(R.id.coursesImageView).setOnClickListener {
            // The course list is reused with a different newInstance flag and handler. Here,
            // picking a course opens its detail screen.
            val coursesFragment = FacultyMemberCoursesFragment.newInstance(false)
            coursesFragment.courseSelectedHandler = { course ->
                val courseFragment = FacultyMemberCourseDetailFragment.newInstance(course)
                fragmentNavigation?.pushFragment(courseFragment)
            }
            fragmentNavigation?.pushFragment(coursesFragment)
        }
        requireView().findViewById<ImageView>(R.id.studentsImageView).setOnClickListener {
            // Same course list, but picking a course opens that course's students screen, with the
            // course set on the fragment before it is pushed.
            val coursesFragment = FacultyMemberCoursesFragment.newInstance(true)
            coursesFragment.courseSelectedHandler = { course ->
                val studentsController = FacultyMemberCourseStudentsFragment()
                studentsController.course = course
                fragmentNavigation?.pushFragment(studentsController)
            }
            fragmentNavigation?.pushFragment(coursesFragment)
        }
        requireView().findViewById<ImageView>(R.id.messagesImageView).setOnClickListener {
            val fragment = FacultyMemberCommunicationMenuFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
        requireView().findViewById<ImageView>(R.id.materialImageView)?.setOnClickListener {
            val fragment = FacultyMemberMaterialMenuFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
        requireView().findViewById<ImageButton>(R.id.activitiesButtom)?.setOnClickListener {
            val fragment = FacultyMemberActivitiesFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
        requireView().findViewById<ImageView>(R.id.booksImageView)?.setOnClickListener {
            val examMenuFragment = ExamMenuFragment()
            fragmentNavigation?.pushFragment(examMenuFragment)
        }
        requireView().findViewById<ImageView>(R.id.eventsImageView)?.setOnClickListener {
            val fragment = EventsFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
        requireView().findViewById<ImageButton>(R.id.settingsButton)?.setOnClickListener {
            val fragment = FacultyMemberProfileFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
        requireView().findViewById<ImageButton>(R.id.helpButton)?.setOnClickListener {
            val fragment = YoutubeFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
        requireView().findViewById<ImageButton>(R.id.contactUsButtom)?.setOnClickListener {
            val fragment = ContactUsFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
        // The three loads start only after every click listener is wired. Their callbacks push
        // fragments or change views under rootView.
        loadActivities()
        loadAds()
        loadSpecialAd()
    }

    fun loadSpecialAd() {
        val adManager = AdManager.getInstance(context!!.applicationContext)
        adManager.getSpecialAd("") { special, _ ->
            if (special != null) {
                val preferences = context!!.applicationContext.getSharedPreferences("AdInfo", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                // -1 is returned when no id has been saved yet. This means the first special ad
                // ever received is always shown.
                val savedId = preferences.getLong("AdId", -1)
                // Show the special ad only once per ad id
                if (special.id != savedId) {
                    editor.putLong("AdId", special.id!!)
                    // commit writes synchronously, so the id is stored before the viewer is
                    // pushed.
                    editor.commit()
                    val fragment = AdViewerFragment()
                    // The special ad shows its body, while banner slides show their description.
                    fragment.htmlString = special.body
                    fragmentNavigation?.pushFragment(fragment)
                }
            }
        }
    }

    fun loadAds() {
        val adsManager = AdManager.getInstance(context!!.applicationContext)
        adsManager.loadAdBanner { error ->
            if (error == null) {
                // A null ads object or a null list counts as zero ads and takes the hide branch.
                if ((adsManager.ads?.ads?.size ?: 0) > 0) {
                    rootView?.findViewById<Slider>(R.id.adBanner)?.visibility = View.VISIBLE
                    val sliderAdapter = AdSliderAdapter()
                    sliderAdapter.ads = adsManager.ads
                    rootView?.findViewById<Slider>(R.id.adBanner)?.setAdapter(sliderAdapter)
                    // Each slide stays for 6 * 1000 = 6000 milliseconds.
                    rootView?.findViewById<Slider>(R.id.adBanner)?.setInterval(6 * 1000)
                    // Looping is turned on only when there are two or more ads. A single ad gets
                    // no loop.
                    if ((adsManager.ads?.ads?.size ?: 0) > 1) {
                        rootView?.findViewById<Slider>(R.id.adBanner)?.setLoopSlides(true)
                    } else {
                        rootView?.findViewById<Slider>(R.id.adBanner)?.setLoopSlides(false)
                    }
                    // At click time, the slide position is looked up again in AdManager's current
                    // ads, not in the list handed to the adapter.
                    rootView?.findViewById<Slider>(R.id.adBanner)?.setOnSlideClickListener { position ->
                        val ad = AdManager.getInstance(context!!.applicationContext).ads?.ads?.get(position)
                        val fragment = AdViewerFragment()
                        fragment.htmlString = ad?.description
                        fragmentNavigation?.pushFragment(fragment)
                    }
                } else {
                    // With no ads, the slider gets an empty adapter and looping is turned off
                    // before it is hidden. The error branch below resets it the same way.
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

    fun loadActivities() {
        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        // The handler ignores its result. In this fragment, the badge changes only through
        // mMessageReceiver.
        activitiesManager.loadPagedActivities(handler = { _ ->

        })
    }

    fun initBadge(context: Context) {
        activitiesBadgeCount = BadgeView(context)
        activitiesBadgeCount?.setTargetView(requireView().findViewById<ImageButton>(R.id.activitiesButtom))
    }

    override fun onDestroy() {
        // This unregisters the receiver that setUpUI registered. Without it, the receiver would
        // stay registered after the fragment is destroyed.
        LocalBroadcastManager.getInstance(context!!.applicationContext).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

    /**
     * The host activity is cast to MainActivity. This throws ClassCastException if the fragment is
     * hosted by any other activity.
     */
    fun sendToken() {
        (activity as MainActivity).sendRegistrationToServer()
    }
}
