/*
 * Shows a screen where a faculty member enters an enrolling code to add a student to the course
 * held in `course`. setUpUI puts the course title in the header and makes the back button pop this
 * fragment. It also makes the add button send the course id and the typed code to
 * FacultyMemberStudentManager. A progress HUD stays up until the manager's callback reports
 * success or an error message.
 */
package com.valnoren.fastattendance.facultymember.students

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberStudentManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberAddStudentFragment: BaseFragment() {
    /**
     * Must be set before setUpUI runs. If it is still null, the title shows nothing and the add
     * request uses id 0.
     */
    var course: FacultyMemberCourseViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_add_student, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        view!!.findViewById<TextView>(R.id.titleTextView)?.text = course?.title
        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                fragmentNavigation?.popFragment()
            }
        })
        view!!.findViewById<Button>(R.id.addStudentButton)?.setOnClickListener {
            showProgressHudWithStatus(getString(R.string.pleaseWait))
            // With no course the id sent is 0L, and with no edit text the code sent is an empty
            // string.
            FacultyMemberStudentManager.getInstance(context!!.applicationContext).add(
                    course?.id ?: 0L,
                    view!!.findViewById<EditText>(R.id.enrollingCodeEditText)?.text?.toString() ?: ""
            ) { errorMessage ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@add
                // A null message means the student was added
                if (errorMessage == null) {
                    showProgressHudSuccessWithStatus(getString(R.string.studentAdded))
                    // The code is cleared only on success, so a rejected code stays in the field
                    // to be corrected.
                    rootView!!.findViewById<EditText>(R.id.enrollingCodeEditText).setText("")
                } else {
                    showProgressHudErrorWithStatus(errorMessage)
                }
            }
        }
    }
}
