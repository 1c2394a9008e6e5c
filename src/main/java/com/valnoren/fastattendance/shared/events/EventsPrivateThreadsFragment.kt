/*
 * Lists the private threads of events and opens one when tapped. setUpUI first builds the adapter
 * from the threads that EventManager already holds, so the list shows at once. It then wires item
 * taps to push a detail fragment, attaches the adapter to the RecyclerView, and starts a reload
 * through loadData. loadData asks the manager to fetch the threads again. Its callback stops the
 * refresh spinner and either swaps in the manager's updated list or shows the error. The adapter
 * must exist before loadData runs, because the callback writes through it.
 */
package com.valnoren.fastattendance.shared.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.EventManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.events.adapters.EventsPrivateThreadsRecyclerViewAdapter
import io.swagger.client.model.EventPrivateThreadViewModel

class EventsPrivateThreadsFragment : BaseFragment() {

    /**
     * Null until setUpUI runs. The loadData callback updates the list through this field, so any
     * answer that arrives while it is null changes nothing on screen.
     */
    var adapter: EventsPrivateThreadsRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_books_private_threads, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragmentNavigation?.popFragment()
            }
        })

        // Display the private threads the manager already holds

        val privateThreads = EventManager.getInstance(context!!.applicationContext).privateThreads

        // Starts with the cached list, so something is visible before the network answer comes
        // back.
        adapter = EventsPrivateThreadsRecyclerViewAdapter(privateThreads)

        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The listener is typed on Any, but this adapter only ever holds
                // EventPrivateThreadViewModel items, so the cast matches its data.
                val privateThread = adapter.data[position] as EventPrivateThreadViewModel
                val privateThreadDetailViewController = EventsPrivateThreadDetailFragment()
                // The thread is assigned before the push, so the detail fragment has its data when
                // it builds its views.
                privateThreadDetailViewController.privateThread = privateThread
                fragmentNavigation?.pushFragment(privateThreadDetailViewController)

            }
        })

        view!!.findViewById<RecyclerView>(R.id.privateThreadsRecyclerView)?.adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.privateThreadsRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)

        // Reload the private threads

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }
        })
        // Calling loadData directly does not trigger the swipe animation as a user pull does, so
        // the spinner is switched on by hand.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()

    }

    fun loadData() {
        EventManager.getInstance(context!!.applicationContext).loadPrivateThreads { err: String? ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPrivateThreads
            // The spinner is stopped on success and on error alike, so it never stays spinning
            // after an answer.
            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (err == null) {
                // The callback carries only an error string, so the fresh list is read back from
                // the manager.
                adapter?.setNewData(EventManager.getInstance(context!!.applicationContext).privateThreads)
            } else {
                showProgressHudErrorWithStatus(err)
            }
        }
    }

}
