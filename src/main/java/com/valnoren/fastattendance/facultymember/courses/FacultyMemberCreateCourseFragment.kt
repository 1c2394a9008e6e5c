/*
 * Builds a course-creation form and sends it to FacultyMemberCourseManager. The create button
 * reads every input into a CreateCourseModel, shows a progress HUD and hands the model to
 * createCourse. Its callback closes the HUD and then either pops this fragment or shows the error.
 * The course-type button pushes a SelectionFragment, whose handler stores the pick in courseType
 * for the create button to read later.
 */
package com.valnoren.fastattendance.facultymember.courses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.SelectionFragment

import io.swagger.client.model.CreateCourseModel

class FacultyMemberCreateCourseFragment : BaseFragment() {
    // --------------------------------------------------------------------------------
    // region vars
    // --------------------------------------------------------------------------------
    var courseType: CreateCourseModel.CourseTypeEnum = CreateCourseModel.CourseTypeEnum.OTHER
    // endregion

    // --------------------------------------------------------------------------------
    // region lifecycle
    // --------------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_create_course, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        this.view!!.findViewById<ImageView>(R.id.backBarButton).setOnClickListener { this.fragmentNavigation?.popFragment() }
        this.view!!.findViewById<Button>(R.id.createButton).setOnClickListener {
            // TODO Add Verifications.
            val course = CreateCourseModel()
            course.title = this.view!!.findViewById<EditText>(R.id.courseTitleEditText).text.toString()
            course.timing = this.view!!.findViewById<EditText>(R.id.timingEditText).text.toString()
            course.courseType = this.courseType
            // Empty or non-numeric text gives null instead of throwing, so "1.5" becomes 1.5 and
            // "" becomes null.
            course.lectureTime = this.view!!.findViewById<EditText>(R.id.lectureTimeEditText).text.toString().toDoubleOrNull()
            // toIntOrNull rejects decimals too, so "3.0" becomes null while "3" becomes 3.
            course.maxNumberOfExcuses = this.view!!.findViewById<EditText>(R.id.maxNumberOfExcusesEditText).text.toString().toIntOrNull()
            course.attendanceMark = this.view!!.findViewById<EditText>(R.id.attendanceMarkEditText).text.toString().toDoubleOrNull()
            course.absentMark = this.view!!.findViewById<EditText>(R.id.absentMarkEditText).text.toString().toDoubleOrNull()
            course.notes = this.view!!.findViewById<EditText>(R.id.courseNotesEditText).text.toString()
            course.autoAcceptExcuses = this.view!!.findViewById<Switch>(R.id.acceptAutomaticallySwitch).isChecked
            course.isExcuseEnabled = this.view!!.findViewById<Switch>(R.id.allowExcusesSwitch).isChecked
            course.enablePrivateMessages = this.view!!.findViewById<Switch>(R.id.enablePrivateMessagesSwitch).isChecked

            // The HUD is shown before the request starts, and the callback dismisses it before any
            // other step.
            this.showProgressHudWithStatus(this.resources.getString(R.string.creating))
            FacultyMemberCourseManager.getInstance(this.context!!.applicationContext).createCourse(course) { error ->
                this.dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@createCourse
                // A null error means the course was created, so the screen shows a success message
                // and goes back.
                if (error == null) {
                    this.showProgressHudSuccessWithStatus(this.resources.getString(R.string.createdSuccessfully))
                    this.fragmentNavigation?.popFragment()
                } else {
                    // The error value from the manager is shown as it arrives.
                    this.showProgressHudErrorWithStatus(error)
                }
            }
        }
        this.view!!.findViewById<Button>(R.id.courseTypeButton).setOnClickListener { btn ->
            val fragment = SelectionFragment<CreateCourseModel.CourseTypeEnum>()
            // Every constant of the enum is offered.
            fragment.data = CreateCourseModel.CourseTypeEnum.values().toList()
            fragment.display = { type -> type.toString() }
            // Filtering matches the constant's name ignoring case, so typing "oth" keeps OTHER,
            // while rows show toString().
            fragment.filterCondition = { filter, type -> type.name.contains(filter, true) }
            // Saves the choice, relabels the tapped button with it and closes the list.
            fragment.selectionHandler = { type ->
                this.courseType = type
                (btn as Button).text = type.toString()
                this.fragmentNavigation?.popFragment()
            }
            // The selection list is pushed over this fragment, so popping it returns here with the
            // form intact.
            this.fragmentNavigation?.pushFragment(fragment)
        }
    }
    // endregion
}
