/*
 * Shows the student recipients of one broadcast message in a vertical list, with pull-to-refresh.
 * setUpUI builds the adapter from whatever message was assigned beforehand, then calls loadData,
 * which fetches that message's detail by id and passes the returned students to the adapter. The
 * message should be set before setUpUI runs; otherwise the request uses id 0.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.broadcast.adapters.FacultyMemberRecipientRecyclerViewAdapter
import com.valnoren.fastattendance.managers.BroadcastManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.BroadcastMessageViewModel
import kotlinx.android.synthetic.main.fragment_faculty_member_broadcast_recipient.*

class FacultyMemberBroadcastRecipientFragment : BaseFragment() {
	var message: BroadcastMessageViewModel? = null
	var adapter: FacultyMemberRecipientRecyclerViewAdapter? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? =
		inflateRootView(
			R.layout.fragment_faculty_member_broadcast_recipient,
			inflater,
			container,
			savedInstanceState
		)

	override fun setUpUI() {
		// Falls back to an empty list so the adapter exists before the first load completes.
		adapter = FacultyMemberRecipientRecyclerViewAdapter(message?.students ?: arrayListOf())
		recipientsRecyclerView.adapter = adapter
		recipientsRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		swipeContainer?.setOnRefreshListener {
			loadData()
		}
		loadData()
	}

	fun loadData() {
		// Needs the fragment to be attached, because context!! throws when context is null.
		BroadcastManager.getInstance(context!!.applicationContext).loadFacultyMemberBroadcastDetail(message?.id ?: 0L) { message, error ->
			swipeContainer?.isRefreshing = false
			// The refresh spinner has already been stopped above, so it stops on both success and
			// error.
			if (error == null) {
				// Keeping the fetched message means the next refresh reuses its id.
				this.message = message
				adapter?.setNewData(this.message?.students)
			} else {
				showProgressHudErrorWithStatus(error)
			}
		}
	}
}
