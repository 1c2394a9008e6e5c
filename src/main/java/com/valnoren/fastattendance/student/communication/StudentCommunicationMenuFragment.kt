/*
 * Student communication menu: the layout is inflated through the base fragment, and setUpUI wires
 * a back button that pops the navigation stack and three buttons that push new broadcast, private
 * conversation and chat group screens.
 */
package com.valnoren.fastattendance.student.communication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.chat.FacultyMemberChatGroupsFragment
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.communication.broadcast.StudentBroadcastMessagesFragment
import com.valnoren.fastattendance.student.communication.privatemessages.StudentConversationsFragment
import kotlinx.android.synthetic.main.fragment_student_communication_menu.*

class StudentCommunicationMenuFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_communication_menu, inflater, container, savedInstanceState)
    }

    // Each tap builds a new fragment; every navigation call is a safe call, so taps do nothing
    // while fragmentNavigation is null.
    override fun setUpUI() {
        backBarButton?.setOnClickListener {
            fragmentNavigation?.popFragment()

        }
        broadcastButton?.setOnClickListener {
            val broadcastFragment = StudentBroadcastMessagesFragment()
            fragmentNavigation?.pushFragment(broadcastFragment)
        }
        privateMessagesButton?.setOnClickListener {
            val fragment = StudentConversationsFragment()
            fragmentNavigation?.pushFragment(fragment)

        }
        chatGroupsButton?.setOnClickListener {
          // The chat groups entry opens the faculty member chat groups screen.
          val fragment = FacultyMemberChatGroupsFragment()
            fragmentNavigation?.pushFragment(fragment)
        }
    }
}
