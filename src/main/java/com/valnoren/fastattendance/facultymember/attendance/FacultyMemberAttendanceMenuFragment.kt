package com.valnoren.fastattendance.facultymember.attendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.excuse.FacultyMemberCourseExcusesFragment
import com.valnoren.fastattendance.facultymember.warning.FacultyMemberCourseWarningFragment

/**
 * Menu screen. Each button opens the course picker, then opens that section's screen for the
 * picked course.
 */
class FacultyMemberAttendanceMenuFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_attendance_menu, inflater, container, savedInstanceState)
    }

    /**
     * Uses view!!, so it must run only after onCreateView has returned the root view, or it
     * throws.
     */
    override fun setUpUI() {
        // set on click listener for back UI
        view!!.findViewById<ImageView>(R.id.backBarButton).setOnClickListener {
            // pop to go back
            fragmentNavigation?.popFragment()
        }
        // set on click listener for view attendance button
        view!!.findViewById<Button>(R.id.viewAttendanceButton).setOnClickListener {
            // add faculty member courses to select from
            var coursesFragment = FacultyMemberCoursesFragment.newInstance(true)
            // when a course is selected
            coursesFragment.courseSelectedHandler = { course ->
                // go to course's attendances
                var courseAttendancesFragment = FacultyMemberCourseAttendancesFragment()
                // The course is set before the push, so the screen already holds it when shown.
                courseAttendancesFragment.course = course
                fragmentNavigation?.pushFragment(courseAttendancesFragment)
            }
            // The handler is set before the picker is pushed, so a pick is delivered. The course
            // screen is then pushed on top of the picker. If fragmentNavigation is null, the click
            // does nothing.
            fragmentNavigation?.pushFragment(coursesFragment)
        }
        // set on click listener for view excuses button
        view!!.findViewById<Button>(R.id.excuseButton).setOnClickListener {
            // add faculty member courses to select from
            var coursesFragment = FacultyMemberCoursesFragment.newInstance(true)
            // when a course is selected
            coursesFragment.courseSelectedHandler = { course ->
                // go to course's excuses
                var courseExcusesFragment = FacultyMemberCourseExcusesFragment()
                courseExcusesFragment.course = course
                fragmentNavigation?.pushFragment(courseExcusesFragment)
            }
            fragmentNavigation?.pushFragment(coursesFragment)
        }
        // set on click listener for view warnings button
        view!!.findViewById<Button>(R.id.warningsButton).setOnClickListener {
            // add faculty member courses to select from
            var coursesFragment = FacultyMemberCoursesFragment.newInstance(true)
            // when a course is selected
            coursesFragment.courseSelectedHandler = { course ->
                // go to course's warnings
                var courseWarningFragment = FacultyMemberCourseWarningFragment()
                courseWarningFragment.course = course
                fragmentNavigation?.pushFragment(courseWarningFragment)
            }
            fragmentNavigation?.pushFragment(coursesFragment)
        }
    }
}
