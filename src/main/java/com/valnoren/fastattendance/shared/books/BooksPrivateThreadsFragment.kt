/*
 * Shows the private threads cached in the shared PostManager as a vertical list; tapping a thread
 * opens its detail, and the back button pops this screen. setUpUI builds the adapter from a copy
 * of the manager's cached threads, wires pull-to-refresh, shows the spinner and starts loadData.
 * loadData asks the manager to fetch threads again, and its callback stops the spinner and then
 * either refills the adapter from the manager or shows the error. The screen follows the same
 * order of calls as the posts list: wire the view, fill from the cache, then refresh.
 */
package com.valnoren.fastattendance.shared.books

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.PostManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.books.adapters.BooksPrivateThreadsRecyclerViewAdapter

import io.swagger.client.model.PrivateThreadViewModel

class BooksPrivateThreadsFragment : BaseFragment() {
    var adapter: BooksPrivateThreadsRecyclerViewAdapter? = null

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_books_private_threads, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // The non-null assertions on view need the fragment's view to exist before setUpUI runs.
        val backBarButton = view!!.findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                fragmentNavigation?.popFragment()
            }
        })
        val privateThreads = PostManager.getInstance(context!!.applicationContext).privateThreads
        // toMutableList gives the adapter its own list copied from the manager's threads; if the
        // manager has none yet, null is passed on.
        adapter = BooksPrivateThreadsRecyclerViewAdapter(privateThreads?.toMutableList())
        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            public override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The cast requires every item in the adapter's data to be a
                // PrivateThreadViewModel.
                val privateThread = adapter.data.get(position) as PrivateThreadViewModel
                val fragment = BooksPrivateThreadDetailFragment()
                // The thread is assigned before the push, so the detail fragment has it when it is
                // shown.
                fragment.privateThread = privateThread
                fragmentNavigation?.pushFragment(fragment)
            }
        })
        val privateThreadsRecyclerView = view!!.findViewById<RecyclerView>(R.id.privateThreadsRecyclerView)
        privateThreadsRecyclerView?.setAdapter(adapter)
        view!!.findViewById<RecyclerView>(R.id.privateThreadsRecyclerView)?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        val swipeContainer = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            public override fun onRefresh() {
                loadData()
            }
        })
        // Showing the spinner this way does not fire onRefresh, so loadData is called directly on
        // the next line.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setRefreshing(true)
        loadData()
    }

    fun loadData() {
        // The callback receives null on success, otherwise an error message
        PostManager.getInstance(context!!.applicationContext).loadPrivateThreads { error: String? ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPrivateThreads
            val swipeContainer = rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            swipeContainer?.setRefreshing(false)
            if (error == null) {
                // Unlike the first fill, the refresh passes the manager's privateThreads without
                // calling toMutableList on them.
                adapter?.setNewData(PostManager.getInstance(context!!.applicationContext).privateThreads)
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }
}
