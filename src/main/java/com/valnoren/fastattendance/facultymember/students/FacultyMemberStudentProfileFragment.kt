/*
 * Shows a student's profile within one course and offers links to related screens. The caller sets
 * student and course, and optionally userId, before the fragment is shown. setUpUI first draws
 * whatever it was given, then loadProfile fetches a fresh copy from FacultyMemberStudentManager
 * and redraws. The lookup is by userId when that is set, otherwise by the student's id. Each
 * button handler reads student and course when it is clicked, so it passes the fetched data once
 * it has arrived, or the data it was given if it has not.
 */
package com.valnoren.fastattendance.facultymember.students

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.attendance.FacultyMemberStudentAttendanceSummaryFragment
import com.valnoren.fastattendance.facultymember.communication.privatemessages.FacultyMemberPrivateMessageFragment
import com.valnoren.fastattendance.facultymember.warning.FacultyMemberSendWarningFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberStudentManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.StudentViewModel

class FacultyMemberStudentProfileFragment : BaseFragment() {

    /**
     * On entry this may be incomplete, and a successful load replaces it outright.
     */
    var student: StudentViewModel? = null
    var course: FacultyMemberCourseViewModel? = null
    /**
     * When it is non-null, it wins over student?.id as the lookup key in loadProfile.
     */
    var userId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_student_profile, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // Drawing before the load keeps the screen from staying blank while the request runs.
        updateUI()
        loadProfile()

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                fragmentNavigation?.popFragment()
            }
        })

        requireView().findViewById<Button>(R.id.changesInStudentProfileButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val fragment = FacultyMemberStudentChangesFragment()
                fragment.student = student
                fragmentNavigation?.pushFragment(fragment)
            }
        })

        requireView().findViewById<Button>(R.id.studentAttendanceSummaryButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val fragment = FacultyMemberStudentAttendanceSummaryFragment()
                // Missing values become 0L or an empty string, so the next screen always receives
                // non-null fields.
                fragment.studentId = student?.id ?: 0L
                fragment.studentName = student?.name ?: ""
                fragment.courseId = course?.id ?: 0L
                fragment.universityId = student?.universityId ?: ""
                fragmentNavigation?.pushFragment(fragment)
            }
        })

        requireView().findViewById<Button>(R.id.privateMessagesButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // user1 is the signed-in user and user2 is this student's account. Either one
                // becomes an empty string when unknown.
                val user1 = AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId ?: ""
                val user2 = student?.userId ?: ""

                val fragment = FacultyMemberPrivateMessageFragment()
                fragment.user1 = user1
                fragment.user2 = user2
                fragment.courseId = course?.id
                fragment.isLoadOrCreate = true
                fragmentNavigation?.pushFragment(fragment)
            }
        })

        requireView().findViewById<Button>(R.id.sendWarningButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val fragment = FacultyMemberSendWarningFragment()
                fragment.studentId = student?.id ?: 0L
                fragment.studentName = student?.name ?: ""
                fragment.courseId = course?.id ?: 0L
                fragment.universityId = student?.universityId ?: ""
                fragmentNavigation?.pushFragment(fragment)
            }
        })
    }

    /**
     * Picks one of two lookups. If both userId and student?.id are null, no request is made and
     * the screen keeps what updateUI drew.
     */
    fun loadProfile() {
        if (userId != null) {
            showProgressHudWithStatus(getString(R.string.pleaseWait))

            // A null course is sent as course id 0. The non-null assertion on userId holds only
            // because the check above has just passed.
            FacultyMemberStudentManager.getInstance(context!!.applicationContext).getStudent(course?.id ?: 0L, userId!!, { student, error ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (view == null) return@getStudent

                if (error == null) {
                    // The lambda parameter shadows the field, so this.student is needed to store
                    // the fetched student.
                    this.student = student
                    updateUI()
                } else {
                    showProgressHudErrorWithStatus(error)
                }
            })
        } else if (student?.id != null) {
            showProgressHudWithStatus(getString(R.string.pleaseWait))

            FacultyMemberStudentManager.getInstance(context!!.applicationContext).getStudent(course?.id ?: 0L, student?.id ?: 0L, { student, error ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (view == null) return@getStudent

                if (error == null) {
                    this.student = student
                    updateUI()
                } else {
                    showProgressHudErrorWithStatus(error)
                }
            })
        }
    }

    /**
     * Any null value clears its TextView, because TextView treats null text as empty.
     */
    fun updateUI() {
        requireView().findViewById<TextView>(R.id.nameTextView)?.text = student?.name
        requireView().findViewById<TextView>(R.id.idTextView)?.text = student?.universityId
        requireView().findViewById<TextView>(R.id.courseTitleTextView)?.text = course?.title
        requireView().findViewById<TextView>(R.id.bioTextView)?.text = student?.bio
    }
}
