/*
 * Shows the read-only details of one enrolled course and links to its attendance record. The
 * caller assigns course before the view is set up, since setUpUI reads it once to fill each label.
 * A null course leaves the text labels empty and shows "no" for both flags. The button passes the
 * same course to the attendance detail screen pushed on the navigation stack.
 */
package com.valnoren.fastattendance.student.courses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.attendance.StudentAttendanceDetailFragment

import io.swagger.client.model.StudentCourseViewModel

class StudentCourseDetailFragment : BaseFragment() {

    /**
     * Assigned by whoever creates this fragment; nothing here loads or refreshes it, so later
     * changes to it only reach the attendance screen.
     */
    var course : StudentCourseViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_course_detail, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<TextView>(R.id.courseTitleTextView)?.text = course?.title
        requireView().findViewById<TextView>(R.id.absentMarkTextView)?.text = course?.absentMark?.toString()
        requireView().findViewById<TextView>(R.id.attendanceMarksTextView)?.text = course?.attendanceMark?.toString()
        requireView().findViewById<TextView>(R.id.courseTypeTextView)?.text = course?.courseType?.toString()
        requireView().findViewById<TextView>(R.id.courseDaysTextView)?.text = course?.days
        // Booleans map to the yes and no strings, and a null flag counts as no;
        // allowExcusesTextView below follows the same rule.
        requireView().findViewById<TextView>(R.id.enablePrivateMessagesTextView)?.text = if(course?.enablePrivateMessages == true) getString(R.string.yes) else getString(R.string.no)
        requireView().findViewById<TextView>(R.id.facultyMemberTextView)?.text = course?.facultyMemberName
        requireView().findViewById<TextView>(R.id.maximumNumberOfExcusesTextView)?.text = course?.maxNumberOfExcuses?.toString()
        requireView().findViewById<TextView>(R.id.lectureTimeTextView)?.text = course?.timing
        // durationTextView shows lectureTime, while lectureTimeTextView above shows timing.
        requireView().findViewById<TextView>(R.id.durationTextView)?.text = course?.lectureTime?.toString()
        requireView().findViewById<TextView>(R.id.courseNotesTextView)?.text = course?.notes
        requireView().findViewById<TextView>(R.id.allowExcusesTextView)?.text = if(course?.isExcuseEnabled == true) getString(R.string.yes) else getString(R.string.no)

        requireView().findViewById<Button>(R.id.viewAttendanceButton)?.setOnClickListener {
            // Hands over the course object this fragment holds at the moment of the click.
            val fragment = StudentAttendanceDetailFragment()
            fragment.course = this.course
            this.fragmentNavigation?.pushFragment(fragment)
        }
    }
}
