/*
 * A menu screen whose back control pops the current screen and whose three buttons each push a
 * different messaging screen through fragmentNavigation. onCreateView inflates the layout with
 * inflateRootView, and setUpUI attaches all of the click handlers.
 */
package com.valnoren.fastattendance.facultymember.communication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastMessagesFragment
import com.valnoren.fastattendance.facultymember.communication.chat.FacultyMemberChatGroupsFragment
import com.valnoren.fastattendance.facultymember.communication.privatemessages.FacultyMemberConversationsFragment
import com.valnoren.fastattendance.shared.BaseFragment

class FacultyMemberCommunicationMenuFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_communication_menu, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // view!! throws if setUpUI runs before the view exists. The safe calls mean that a missing
        // control or an unset fragmentNavigation leaves the tap with no effect instead of
        // crashing.
        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        view!!.findViewById<Button>(R.id.broadcastButton)?.setOnClickListener {
            // A new screen instance is built on every tap, so no state carries over from an
            // earlier visit.
            val fragment = FacultyMemberBroadcastMessagesFragment()
            this.fragmentNavigation?.pushFragment(fragment)
        }

        view!!.findViewById<Button>(R.id.privateMessagesButton)?.setOnClickListener {
            val fragment = FacultyMemberConversationsFragment()
            this.fragmentNavigation?.pushFragment(fragment)
        }

        view!!.findViewById<Button>(R.id.chatGroupsButton)?.setOnClickListener {
            val fragment = FacultyMemberChatGroupsFragment()
            this.fragmentNavigation?.pushFragment(fragment)
        }
    }
}
