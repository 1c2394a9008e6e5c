/*
 * Shows the exam menu, whose buttons push other screens onto fragmentNavigation. One button opens
 * exam templates. Another opens a course list and waits for a course to be picked before showing
 * that course's exams. Two help buttons read the stored interface language and open a web view
 * whose address depends on it. Every handler is attached in setUpUI and uses the safe call on
 * fragmentNavigation, so a tap does nothing when no navigation is attached.
 */
package com.valnoren.fastattendance.facultymember.exam

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.courses.FacultyMemberCoursesFragment
import com.valnoren.fastattendance.facultymember.exam.course.ExamListFragment
import com.valnoren.fastattendance.facultymember.exam.templates.ExamTemplateListFragment
import com.valnoren.fastattendance.shared.BaseFragment

import io.paperdb.Paper

class ExamMenuFragment: BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_exam_menu, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener { fragmentNavigation?.popFragment() }

        requireView().findViewById<Button>(R.id.examTemplatesButton)?.setOnClickListener {
            fragmentNavigation?.pushFragment(ExamTemplateListFragment())
        }

        requireView().findViewById<Button>(R.id.courseExamsButton)?.setOnClickListener {
            val coursesFragment = FacultyMemberCoursesFragment.newInstance(true)
            // The handler runs later, once the user picks a course in the pushed list. It receives
            // that course, puts it on a new ExamListFragment and pushes that on top of the course
            // list, so back returns to the list.
            coursesFragment.courseSelectedHandler = {
                val examListFragment = ExamListFragment()
                examListFragment.course = it
                fragmentNavigation?.pushFragment(examListFragment)
            }

            fragmentNavigation?.pushFragment(coursesFragment)
        }

        requireView().findViewById<Button>(R.id.howToUseButton)?.setOnClickListener {
            // The language is read from the "settings" Paper book and falls back to "en" when
            // nothing is stored. Only the exact value "en" picks the first address; any other
            // value, such as "ar", picks the second.
            val lang = Paper.book("settings").read<String>("currentLanguage", "en")
            val webViewFragment = WebViewFragment()

            if (lang == "en")
                webViewFragment.url = "https://www.youtube.com/watch?v=-cfNaiTdQlk&list=PLG_G-L4d8qxz6HWA-BUjJtGU-24iWeNd5"
            else
                webViewFragment.url = "https://www.youtube.com/watch?v=-cfNaiTdQlk&list=PLG_G-L4d8qxw0gUKfymssWsdw7RLBqDDo"

            fragmentNavigation?.pushFragment(webViewFragment)
        }

        requireView().findViewById<Button>(R.id.importantNotesButton)?.setOnClickListener {
            // This is the same language check as the help button, but here the two addresses
            // differ only in the locale query value, en or ar.
            val lang = Paper.book("settings").read<String>("currentLanguage", "en")
            val webViewFragment = WebViewFragment()

            if (lang == "en")
                webViewFragment.url = "http://www.exam-notes.example/home/examimportantnotes?locale=en"
            else
                webViewFragment.url = "http://www.exam-notes.example/home/examimportantnotes?locale=ar"

            fragmentNavigation?.pushFragment(webViewFragment)
        }
    }
}
