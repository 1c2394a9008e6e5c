/*
 * Shows the first step of registration, where the user chooses between a faculty member account
 * and a student account. Each button builds a new registration fragment and pushes it onto
 * fragmentNavigation, so Back on that screen returns here. The back bar button pops this screen
 * and returns to the one that pushed it, such as the login screen.
 */
package com.valnoren.fastattendance.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.shared.BaseFragment

class RegisterSelectUserTypeFragment : BaseFragment() {

    // MARK: - Life Cycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_register_select_user_type, inflater, container, savedInstanceState)
    }

    // MARK - Set up UI

    override fun setUpUI() {
        // -- navigation bar --
        // - back bar button -
        val backBarButton = this@RegisterSelectUserTypeFragment.requireView()
            .findViewById<ImageView>(R.id.backBarButton)

        backBarButton?.setOnClickListener {
            // The safe call means nothing happens if no navigation is attached.
            this@RegisterSelectUserTypeFragment.fragmentNavigation?.popFragment()
        }

        // -- content --
        // - faculty member button -
        val facultyMemberButton = this@RegisterSelectUserTypeFragment.requireView()
            .findViewById<Button>(R.id.facultyMemberButton)

        facultyMemberButton?.setOnClickListener {
            // A new instance is created on every tap, so returning here and tapping again starts a
            // blank form.
            val facultyMemberRegistrationFragment = FacultyMemberRegistrationFragment()

            this@RegisterSelectUserTypeFragment.fragmentNavigation?.pushFragment(fragment = facultyMemberRegistrationFragment)
        }

        // - student button -
        val studentButton = this@RegisterSelectUserTypeFragment.requireView()
            .findViewById<Button>(R.id.studentButton)

        studentButton?.setOnClickListener {
            // This works the same way as the faculty member button but pushes the student
            // registration screen.
            val studentRegistrationFragment = StudentRegistrationFragment()

            this@RegisterSelectUserTypeFragment.fragmentNavigation?.pushFragment(fragment = studentRegistrationFragment)
        }
    }

}
