/*
 * Shows a student menu with a back button and two entries, each of which first pushes a course
 * picker and then, once a course is picked, pushes a screen for that course. Both entries reuse
 * StudentCoursesFragment in selection-only mode and give it a handler. The handler builds the next
 * fragment, sets its course and pushes it onto the same navigation stack, so the back button pops
 * one screen at a time.
 */
package com.valnoren.fastattendance.student.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.material.StudentMaterialListFragment
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment

class StudentMaterialMenuFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_material_menu, inflater, container, savedInstanceState)
    }

    /**
     * The views are looked up in the root inflated by onCreateView; view!! throws if this runs
     * before that view exists.
     */
    override fun setUpUI() {
        val backBarButton = view!!.findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        val materialFilesButton =  view!!.findViewById<Button>(R.id.materialFilesButton)
        materialFilesButton?.setOnClickListener {
            val fragment = StudentCoursesFragment()
            // The picker is put in selection-only mode and given its handler before it is pushed.
            // Picking a course then calls the handler, which opens that course's material list.
            fragment.isCourseSelectionOnly = true
            fragment.courseSelectedHandler = { course ->
                val materialListFragment = StudentMaterialListFragment()
                materialListFragment.course = course
                fragmentNavigation?.pushFragment(materialListFragment)
            }
            fragmentNavigation?.pushFragment(fragment)
        }

        val pollsButton =  view!!.findViewById<Button>(R.id.pollsButton)
        pollsButton?.setOnClickListener {
            val fragment = StudentCoursesFragment()
            fragment.isCourseSelectionOnly = true
            // This follows the same flow as the materials button, except that the chosen course
            // opens its polls list instead.
            fragment.courseSelectedHandler = { course ->
                val pollsFragment = StudentPollsFragment()
                pollsFragment.course = course
                fragmentNavigation?.pushFragment(pollsFragment)
            }
            fragmentNavigation?.pushFragment(fragment)
        }
    }
}
