/*
 * Creates a chat group from the typed name. A blank name shows chatGroupNameEmpty in the progress
 * HUD and sends nothing. Otherwise a creating HUD stays up while ChatManager works. Its callback
 * always dismisses the HUD first, then either pops back to the previous screen or shows the error
 * and stays, so the name can be corrected.
 */
package com.valnoren.fastattendance.facultymember.communication.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.ChatManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.CreateChatGroupModel

/**
 * Creates a chat group by its name, then goes back to the groups.
 */
class FacultyMemberCreateChatGroupFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_create_chat_group, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageButton>(R.id.backBarButton).setOnClickListener { fragmentNavigation?.popFragment() }
        requireView().findViewById<Button>(R.id.createButton).setOnClickListener {
            val name = requireView().findViewById<EditText>(R.id.nameEditText).text.toString()
            // Whitespace-only names count as blank; any other name is sent exactly as typed,
            // without trimming.
            if (name.isBlank()) {
                showProgressHudErrorWithStatus(getString(R.string.chatGroupNameEmpty))
                return@setOnClickListener
            }
            showProgressHudWithStatus(getString(R.string.creating))
            // The model carries only the name.
            ChatManager.getInstance(requireContext().applicationContext).createChatGroup(CreateChatGroupModel().name(name)) { error ->
                dismissProgressHud()
                if (error == null) fragmentNavigation?.popFragment() else showProgressHudErrorWithStatus(error)
            }
        }
    }
}
