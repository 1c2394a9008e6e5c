/*
 * Shows the chat groups held by ChatManager in a swipe-to-refresh list, and opens a
 * FacultyMemberChatFragment for the group the user taps. setUpUI first fills the adapter from the
 * cached chatGroups, then calls loadData to fetch them again. Faculty members also get an add
 * button and a long-press menu to rename or delete a group. Each ChatManager callback gets null on
 * success or an error message otherwise. On success the adapter is refilled from
 * ChatManager.chatGroups, not patched in place.
 */
package com.valnoren.fastattendance.facultymember.communication.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.chat.adapters.FacultyMemberChatGroupsRecyclerViewAdapter
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.ChatManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.ChatGroupViewModel
import io.swagger.client.model.CurrentUserViewModel
import io.swagger.client.model.UpdateChatGroupModel

class FacultyMemberChatGroupsFragment : BaseFragment() {

    /**
     * Created in setUpUI and read by the async callbacks, which use this.adapter because their
     * lambda parameter is also named adapter and would shadow this field.
     */
    var adapter: FacultyMemberChatGroupsRecyclerViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflateRootView(
        R.layout.fragment_faculty_member_chat_groups,
        inflater,
        container,
        savedInstanceState
    )

    override fun setUpUI() {

        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // The add button is shown only when the signed-in user's type is FACULTYMEMBER; a null
        // current user hides it.
        if (AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userType == CurrentUserViewModel.UserTypeEnum.FACULTYMEMBER) {
            view!!.findViewById<ImageButton>(R.id.addButton)?.visibility = View.VISIBLE
        } else {
            view!!.findViewById<ImageButton>(R.id.addButton)?.visibility = View.GONE
        }

        view!!.findViewById<ImageButton>(R.id.addButton)
            ?.setOnClickListener { fragmentNavigation?.pushFragment(FacultyMemberCreateChatGroupFragment()) }


        // Seeds the list with whatever groups ChatManager already caches so something shows before
        // loadData returns; a null cache gives an empty list.
        adapter = FacultyMemberChatGroupsRecyclerViewAdapter(
            ChatManager.getInstance(context!!.applicationContext).chatGroups ?: arrayListOf()
        )

        // The position indexes the adapter's current data, so a tap resolves to the group shown at
        // that row at the moment of the tap.
        adapter?.setOnItemClickListener { adapter, view, position
            ->
            val chatGroup = adapter.data[position] as ChatGroupViewModel
            // The group is handed over through a property before the push, so the chat screen has
            // it when it is shown.
            val chatFragment = FacultyMemberChatFragment()
            chatFragment.chatGroup = chatGroup
            fragmentNavigation?.pushFragment(chatFragment)
        }

        // Only faculty members may edit or delete chat groups
        if (AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userType == CurrentUserViewModel.UserTypeEnum.FACULTYMEMBER) {
            // Returning true marks the long press as handled.
            adapter?.setOnItemLongClickListener { adapter, view, position
                ->
                val chatGroup = adapter.data[position] as ChatGroupViewModel

                // The order of these labels matters: the click handler below maps index 0 to edit
                // and 1 to delete. Index 2, cancel, matches neither branch, so choosing it only
                // closes the dialog.
                val items = arrayOf(
                    resources.getString(R.string.edit),
                    resources.getString(R.string.delete),
                    resources.getString(R.string.cancel)
                )

                val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                builder.setTitle(getString(R.string.editChatGroup))
                builder.setItems(items) { dialog, which ->
                    if (which == 0) {
                        editChatGroup(chatGroup)
                    } else if (which == 1) {
                        showProgressHudWithStatus(getString(R.string.deleting))
                        // After a successful delete the whole list is read again from
                        // ChatManager.chatGroups instead of removing the one row.
                        ChatManager.getInstance(context!!.applicationContext).deleteChatGroup(chatGroup.id) {
                            dismissProgressHud()
                            if (it == null) {
                                this.adapter?.setNewData(
                                    ChatManager.getInstance(context!!.applicationContext)
                                        .chatGroups
                                )
                                showProgressHudSuccessWithStatus(getString(R.string.deletedSuccessfully))
                            } else {
                                showProgressHudErrorWithStatus(it)
                            }

                        }
                    }
                }
                builder.show()
                true
            }
        }

        // Attaches the adapter and a vertical, non-reversed layout manager to the list.
        view!!.findViewById<RecyclerView>(R.id.chatGroupsRecyclerView)?.adapter = this.adapter
        view!!.findViewById<RecyclerView>(R.id.chatGroupsRecyclerView)?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }
        })
        // Setting isRefreshing in code does not call onRefresh, so the spinner is turned on here
        // and loadData is called by hand. The callback turns the spinner off again.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    /**
     * Pulls chat groups through ChatManager. On a null result it reloads the adapter from the
     * manager's chatGroups; otherwise it shows the error text in the progress HUD.
     */
    fun loadData() {
        ChatManager.getInstance(context!!.applicationContext).loadChatGroups {
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadChatGroups
            // The spinner is stopped whether or not the load succeeded.
            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (it == null) {
                this.adapter?.setNewData(
                    ChatManager.getInstance(context!!.applicationContext)
                        .chatGroups
                )
            } else {
                showProgressHudErrorWithStatus(it)
            }
        }
    }

    /**
     * Opens a dialog whose text field starts with the group's current name; only the positive
     * button sends an update.
     */
    fun editChatGroup(group: ChatGroupViewModel) {
        val chatGroupNameEditText = EditText(context)
        chatGroupNameEditText.setText(group.name)
        chatGroupNameEditText.hint = getString(R.string.enterChatGroupName)

        AlertDialog.Builder(context!!)
            .setTitle(getString(R.string.editChatGroup))
            .setMessage(getString(R.string.enterNewChatGroupName))
            .setView(chatGroupNameEditText)
            .setPositiveButton(getString(R.string.update)) { dialog, which ->
                val chatGroupName = chatGroupNameEditText.text.toString()
                // The update carries the group's id and the text exactly as typed; the dialog does
                // no checks on it.
                val updateChatGroupModel = UpdateChatGroupModel()
                updateChatGroupModel.groupId = group.id
                updateChatGroupModel.name = chatGroupName
                showProgressHudWithStatus(getString(R.string.updating))
                ChatManager.getInstance(context!!.applicationContext)
                    .updateChatGroup(updateChatGroupModel) {
                        dismissProgressHud()
                        if (it == null) {
                            // As with delete, success refreshes the whole list from
                            // ChatManager.chatGroups.
                            this.adapter?.setNewData(
                                ChatManager.getInstance(context!!.applicationContext)
                                    .chatGroups
                            )
                            showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
                        } else {
                            showProgressHudErrorWithStatus(it)
                        }

                    }

            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->

            }
            .show()
    }

    /**
     * Deletes by id and reports the result in the HUD, but unlike the long-press path it does not
     * touch the adapter's data.
     */
    fun deleteChatGroup(groupId: Long) {
        showProgressHudWithStatus(getString(R.string.deleting))
        ChatManager.getInstance(context!!.applicationContext).deleteChatGroup(groupId) {
            dismissProgressHud()
            if (it == null) {
                showProgressHudSuccessWithStatus(getString(R.string.deletedSuccessfully))
            } else {
                showProgressHudErrorWithStatus(it)
            }
        }
    }

}
