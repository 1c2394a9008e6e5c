/*
 * Lists the student's broadcast messages and opens one in a detail screen when tapped. setUpUI
 * fills the adapter from whatever BroadcastManager already holds, so cached messages show at once,
 * then turns on the spinner and calls loadData. loadData asks the manager to reload and, in its
 * callback, stops the spinner and either swaps in the manager's new list or shows the error.
 * Pull-to-refresh runs the same loadData.
 */
package com.valnoren.fastattendance.student.communication.broadcast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.broadcast.FacultyMemberBroadcastDetailFragment
import com.valnoren.fastattendance.facultymember.communication.broadcast.adapters.FacultyMemberBroadcastMessagesRecyclerViewAdapter
import com.valnoren.fastattendance.managers.BroadcastManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.BroadcastMessageViewModel
import kotlinx.android.synthetic.main.fragment_student_broadcast_messages.*

class StudentBroadcastMessagesFragment : BaseFragment() {

    // A field so that loadData's callback can replace the list that setUpUI created.
    var adapter : FacultyMemberBroadcastMessagesRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_broadcast_messages, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        backBarButton?.setOnClickListener {
            fragmentNavigation?.popFragment()

        }

        // The !! requires setUpUI to run while the fragment is attached; the manager singleton
        // gets the application context.
        val ctx = context!!.applicationContext
        val broadcastList = BroadcastManager.getInstance(ctx).studentBroadcasts
        // With nothing cached, the list starts empty rather than null.
        adapter = FacultyMemberBroadcastMessagesRecyclerViewAdapter(broadcastList?.broadcasts ?: arrayListOf())
        adapter?.setOnItemClickListener { adapter: BaseQuickAdapter<Any, BaseViewHolder>, _: View, position: Int ->
            val message: BroadcastMessageViewModel = adapter.data[position] as BroadcastMessageViewModel
            val broadcastFragment = FacultyMemberBroadcastDetailFragment()
            broadcastFragment.broadcastMessage = message
            fragmentNavigation?.pushFragment(broadcastFragment)
        }
        broadcastMessagesRecyclerView.adapter = adapter
        broadcastMessagesRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener { override fun onRefresh(){ loadData() } }
        )
        // Set by hand because calling loadData directly does not fire the refresh listener; the
        // callback clears it on success and on error.
        swipeContainer?.isRefreshing = true
        loadData()
    }

    fun loadData(){
        val ctx = context!!.applicationContext
        BroadcastManager.getInstance(ctx).loadStudentBroadcasts { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadStudentBroadcasts
            swipeContainer?.isRefreshing = false
            if (error == null) {
                // The list is read back from the manager after loading, and context was checked
                // just above; setNewData gets null if the manager holds no broadcasts.
                adapter?.setNewData(BroadcastManager.getInstance(context!!.applicationContext).studentBroadcasts?.broadcasts)
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }
}
