/*
 * Shows a refreshable list of events held by EventManager and opens other screens through
 * fragmentNavigation. setUpUI wires the buttons, builds the adapter from whatever event result the
 * manager already holds, then starts loadData with the refresh spinner on. loadData asks the
 * manager to reload, and its callback stops the spinner and then either swaps the fresh events
 * into the adapter or shows the error text.
 */
package com.valnoren.fastattendance.shared.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.EventManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.events.adapters.EventsRecyclerViewAdapter
import io.swagger.client.model.EventViewModel

class EventsFragment : BaseFragment() {
    var adapter : EventsRecyclerViewAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_books, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        this.view!!.findViewById<FloatingActionButton>(R.id.addButton)?.setOnClickListener {
            val newFragment = EventsAddNewkFragment()
            fragmentNavigation?.pushFragment(newFragment)
        }
        this.view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        this.view!!.findViewById<ImageButton>(R.id.privateMessagesButton)?.setOnClickListener {
            val newFragment = EventsPrivateThreadsFragment()
            fragmentNavigation?.pushFragment(newFragment)
        }

        val eventResult = EventManager.getInstance(context!!.applicationContext).eventResult
        val eventList = eventResult?.events
        // The list first shows the manager's cached events, which may be null before any load has
        // finished; loadData later replaces them.
        adapter = EventsRecyclerViewAdapter(eventList)
        adapter?.setOnItemClickListener { adapter, view, position ->
            val event = adapter.data.get(position) as EventViewModel
            val newFragment = EventDetailFragment()
            newFragment.event = event
            fragmentNavigation?.pushFragment(newFragment)
        }
        this.view!!.findViewById<RecyclerView>(R.id.postsRecyclerView)?.adapter = adapter
        // The list scrolls vertically, in normal order.
        this.view!!.findViewById<RecyclerView>(R.id.postsRecyclerView)?.layoutManager =  LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener() {
            loadData()
        }
        // The spinner is switched on by hand for the first load, because only a user's swipe turns
        // it on by itself.
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    fun loadData() {
        // The callback receives null on success, otherwise an error message
        EventManager.getInstance(context!!.applicationContext).loadEvents {
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadEvents
            // The spinner stops on both success and error.
            this.rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (it == null) {
                val eventResult = EventManager.getInstance(context!!.applicationContext).eventResult
                // setNewData replaces the whole list rather than appending, so repeated refreshes
                // never duplicate rows.
                adapter?.setNewData(eventResult?.events)
            } else {
                showProgressHudErrorWithStatus(it)
            }
        }
    }
}
