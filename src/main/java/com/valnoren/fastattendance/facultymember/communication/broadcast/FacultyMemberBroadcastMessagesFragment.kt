/*
 * Lists the faculty member's broadcast messages. It shows the copy already cached in
 * BroadcastManager at once, then reloads it. A tap opens a message's detail screen, a long press
 * offers to delete it, and a swipe reloads the list. Every reload goes through loadData, which
 * replaces the adapter's rows with the manager's facultyMemberBroadcasts list. Manager callbacks
 * pass null on success and an error string otherwise.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.broadcast.adapters.FacultyMemberBroadcastMessagesRecyclerViewAdapter
import com.valnoren.fastattendance.managers.BroadcastManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.BroadcastMessageViewModel

class FacultyMemberBroadcastMessagesFragment : BaseFragment() {
    /**
     * The adapter is assigned in setUpUI. Because loadData reaches it through a safe call, a reply
     * that arrives while it is still null updates nothing.
     */
    var adapter: FacultyMemberBroadcastMessagesRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_broadcast_messages, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        // The callback is empty, so this screen ignores the result of the course load.
        FacultyMemberCourseManager.getInstance(context!!.applicationContext).loadCourses { }

        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        view!!.findViewById<ImageButton>(R.id.composeButton)?.setOnClickListener {
            val fragment = FacultyMemberSendBroadcastFragment()
            this.fragmentNavigation?.pushFragment(fragment)
        }
        // show the cached broadcasts until the refresh finishes
        val broadcasts = BroadcastManager.getInstance(context!!.applicationContext).facultyMemberBroadcasts?.broadcasts
        // A null cache becomes an empty list, so the list starts with zero rows rather than no
        // data.
        this.adapter = FacultyMemberBroadcastMessagesRecyclerViewAdapter(broadcasts ?: arrayListOf())

        adapter?.setOnItemClickListener { adapter, view, i ->
            val item = adapter.data[i] as BroadcastMessageViewModel
            val fragment = FacultyMemberBroadcastDetailFragment()
            // The detail screen receives the message through this property before it is pushed.
            fragment.broadcastMessage = item
            this.fragmentNavigation?.pushFragment(fragment)
        }

        this.adapter?.setOnItemLongClickListener { adapter, view, position ->
            // Taken when the dialog opens, so a reload meanwhile cannot change which one is deleted.
            val item = adapter.data[position] as BroadcastMessageViewModel
            val items = arrayOf<CharSequence>(resources.getString(R.string.delete), resources.getString(R.string.cancel))
            val builder: AlertDialog.Builder = AlertDialog.Builder(this.activity!!)
            builder.setTitle(getString(R.string.deleteBroadcast))
            // which indexes into items: 0 is Delete. Cancel (1) matches no branch, so the dialog
            // just closes.
            builder.setItems(items) { dialog, which ->
                when (which) {
                    0 -> {
                        showProgressHudWithStatus(getString(R.string.deleting))
                        val broadcastManager = BroadcastManager.getInstance(this.context!!.applicationContext)
                        // On success (null) the list is reloaded so the deleted row disappears.
                        // Otherwise the error text is shown.
                        broadcastManager.deleteBroadcast(item.id) {
                            dismissProgressHud()
                            if (it == null) {
                                loadData()
                                showProgressHudSuccessWithStatus(getString(R.string.deletedSuccessfully))
                            } else {
                                showProgressHudErrorWithStatus(it)
                            }
                        }
                    }
                }
            }
            builder.show()
            // The long press is consumed, so the row's click does not also open the broadcast.
            true
        }

        val recyclerView = view!!.findViewById<RecyclerView>(R.id.broadcastMessagesRecyclerView)
        recyclerView.adapter = this.adapter
        // Builds a vertical list in normal, top-to-bottom order.
        recyclerView.layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            loadData()
        }

        // Setting isRefreshing in code shows the spinner but does not fire the refresh listener,
        // so the first load is started directly on the next line.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    /**
     * Requests a fresh broadcast list from BroadcastManager. When the reply arrives, the swipe
     * spinner is stopped and the rows are either replaced or an error is shown.
     */
    fun loadData() {
        BroadcastManager.getInstance(context!!.applicationContext).loadFacultyMemberBroadcasts {
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadFacultyMemberBroadcasts
            // The spinner stops on both success and failure.
            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (it == null) {
                // The new rows are read back from the manager's stored list, not from the
                // callback, which carries only the error.
                adapter?.setNewData(BroadcastManager.getInstance(context!!.applicationContext).facultyMemberBroadcasts?.broadcasts)
            } else {
                showProgressHudErrorWithStatus(it)
            }
        }
    }
}
