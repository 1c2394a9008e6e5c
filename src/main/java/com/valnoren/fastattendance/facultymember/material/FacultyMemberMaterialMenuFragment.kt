/*
 * A menu screen for course material that offers a back button and two choices, material files and
 * polls. Both choices first push a courses fragment built with newInstance(true) and give it a
 * handler. When a course is picked, that handler builds the matching screen, hands it the course
 * and pushes it. Every navigation step goes through fragmentNavigation, so when it is null each
 * tap does nothing.
 */
package com.valnoren.fastattendance.facultymember.material

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.poll.FacultyMemberPollsFragment
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberMaterialMenuFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
            R.layout.fragment_faculty_member_material_menu,
            inflater,
            container,
            savedInstanceState
        )
    }

    override fun setUpUI() {
        // Tapping back pops this fragment off the navigation stack.
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<Button>(R.id.materialFilesButton)?.setOnClickListener {
            val fragment = FacultyMemberCoursesFragment.newInstance(true)
            // This handler runs only once a course is picked in the list. The course is assigned
            // before the push, so the material list screen already has it when it builds its view.
            fragment.courseSelectedHandler = { course: FacultyMemberCourseViewModel ->
                val materialFragment = FacultyMemberMaterialListFragment()
                materialFragment.course = course
                fragmentNavigation?.pushFragment(materialFragment)
            }
            fragmentNavigation?.pushFragment(fragment)
        }

        requireView().findViewById<Button>(R.id.pollsButton)?.setOnClickListener {
            val fragment = FacultyMemberCoursesFragment.newInstance(true)
            // This follows the material branch step for step. The only difference is the target, a
            // polls screen for the picked course.
            fragment.courseSelectedHandler = { course: FacultyMemberCourseViewModel ->
                val pollFragment = FacultyMemberPollsFragment()
                pollFragment.course = course
                fragmentNavigation?.pushFragment(pollFragment)
            }
            fragmentNavigation?.pushFragment(fragment)
        }
    }
}
