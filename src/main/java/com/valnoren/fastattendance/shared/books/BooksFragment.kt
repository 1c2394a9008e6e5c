/*
 * Shows the posts cached in the shared PostManager as a vertical list, with buttons that open the
 * add screen, open private threads or go back, and a tap on a post that opens its detail. setUpUI
 * wires the listeners, fills the adapter from whatever posts the manager already holds, and then
 * starts a refresh. loadData asks the manager to fetch the posts again. Its callback stops the
 * spinner and either refills the adapter from the manager's updated postResult or shows an error.
 * The first fill and each refresh read the same manager state, so the list shows the posts from
 * the last successful load.
 */
package com.valnoren.fastattendance.shared.books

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
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.PostManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.books.adapters.BooksRecyclerViewAdapter

import io.swagger.client.model.PostViewModel

class BooksFragment : BaseFragment() {
    /**
     * Stays null until setUpUI builds it, so loadData's callback uses a safe call and does nothing
     * to the list before then.
     */
    var adapter: BooksRecyclerViewAdapter? = null

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_books, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // The non-null assertions mean setUpUI must only run once the fragment's view exists.
        val addButton = view!!.findViewById<FloatingActionButton>(R.id.addButton)
        addButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                val fragment = BooksAddNewkFragment()
                fragmentNavigation?.pushFragment(fragment)
            }
        })
        val backBarButton = view!!.findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                fragmentNavigation?.popFragment()
            }
        })
        val privateMessagesButton = view!!.findViewById<ImageButton>(R.id.privateMessagesButton)
        privateMessagesButton?.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                val fragment = BooksPrivateThreadsFragment()
                fragmentNavigation?.pushFragment(fragment)
            }
        })
        // The first fill uses the posts already cached in the manager, which may be null before
        // any load has finished; loadData replaces them once the fetch succeeds.
        adapter = BooksRecyclerViewAdapter(PostManager.getInstance(context!!.applicationContext).postResult?.posts)
        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            public override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // The position indexes the adapter's current data, and the cast requires every
                // item in it to be a PostViewModel.
                val post = adapter.data.get(position) as PostViewModel
                val fragment = BookDetailFragment()
                // The post is set on the detail fragment before it is pushed, so the detail screen
                // has it when it starts.
                fragment.book = post
                fragmentNavigation?.pushFragment(fragment)
            }
        })
        val postsRecyclerView = view!!.findViewById<RecyclerView>(R.id.postsRecyclerView)
        postsRecyclerView?.setAdapter(adapter)
        view!!.findViewById<RecyclerView>(R.id.postsRecyclerView)?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        val swipeContainer = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            public override fun onRefresh() {
                loadData()
            }
        })
        // setRefreshing(true) only shows the spinner and does not call the refresh listener, so
        // the first load is started by hand on the next line.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setRefreshing(true)
        loadData()
    }

    fun loadData() {
        // The callback receives null on success, otherwise an error message
        PostManager.getInstance(context!!.applicationContext).loadPosts { error: String? ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadPosts
            val swipeContainer = rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            swipeContainer?.setRefreshing(false)
            if (error == null) {
                // The callback carries only an error, so fresh posts are read back from the
                // manager instead of being passed in.
                adapter?.setNewData(PostManager.getInstance(context!!.applicationContext).postResult?.posts)
            } else {
                // The spinner was already stopped above, so a failed load leaves the list showing
                // its old data along with the error.
                showProgressHudErrorWithStatus(error)
            }
        }
    }
}
