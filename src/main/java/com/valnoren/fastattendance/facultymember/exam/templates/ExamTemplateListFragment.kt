/*
 * Shows the exam templates in a pull-to-refresh list and keeps it in step with
 * ExamTemplateManager, which holds the list and makes the server calls. setUpUI registers a local
 * broadcast receiver and binds the adapter to whatever templates the manager already holds, then
 * starts a load. Each load comes from setUpUI, a swipe or an update broadcast, and ends by
 * stopping the spinner and then either showing the error or swapping in the manager's list. A tap
 * pushes a detail screen and a long press offers to delete the template; the receiver stays
 * registered until onDestroy.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.ExamTemplateManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.ExamTemplateOutputModel

class ExamTemplateListFragment : BaseFragment(), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {
    /**
     * Null until setUpUI runs; loadData reaches it only through safe calls, so a reply that
     * arrives before setup changes nothing.
     */
    var adapter: ExamTemplateListRecyclerViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
            R.layout.fragment_exam_template_list,
            inflater,
            container,
            savedInstanceState
        )
    }

    override fun setUpUI() {
        // Registered before the first load starts, so an update broadcast sent while that load
        // runs still reaches mMessageReceiver.
        registerReceiver()

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        val examTemplates = ExamTemplateManager.getInstance(context!!).examTemplates
        // Starts from the manager's current list, or an empty one if it has none yet, so rows can
        // appear before loadData answers.
        adapter = ExamTemplateListRecyclerViewAdapter(examTemplates ?: arrayListOf())
        adapter?.setOnItemClickListener(this)
        adapter?.setOnItemLongClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.examTemplatesRecyclerView)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.examTemplatesRecyclerView)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        requireView().findViewById<ImageButton>(R.id.addButton)?.setOnClickListener {
            fragmentNavigation?.pushFragment(CreateExamTemplateFragment())
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            loadData()
        }
        // Setting a listener does not start a refresh, so the spinner is turned on here for the
        // first load; the loadData callback turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        loadData()
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(ExamTemplateManager.getInstance(context!!).examTemplateUpdatedNotification)
        LocalBroadcastManager.getInstance(context!!).registerReceiver(mMessageReceiver, filter)
    }

    // Reloads the list whenever the manager broadcasts a template update.
    private val mMessageReceiver = object: BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // The filter already limits the actions received, but the action is compared again
            // before reloading.
            if (ExamTemplateManager.getInstance(context!!).examTemplateUpdatedNotification == intent?.action)
                loadData()
        }
    }

    fun loadData() {
        // The callback gets an error message or null; on null the fresh list is read back from the
        // manager's examTemplates rather than from the callback.
        ExamTemplateManager.getInstance(context!!).loadExamTemplates {
            // The screen may be gone by the time the answer comes; under a pushed screen it still
            // takes the new list.
            if (context == null) return@loadExamTemplates
            // Cleared before the error check, so the spinner stops on failure as well as on
            // success.
            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (it != null) {
                showProgressHudErrorWithStatus(it)
                return@loadExamTemplates
            }

            adapter?.setNewData(ExamTemplateManager.getInstance(context!!).examTemplates)
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Position indexes the adapter's data, which holds only ExamTemplateOutputModel items, so
        // the cast matches what the adapter was built with.
        val exam = adapter?.data?.get(position) as ExamTemplateOutputModel
        val detailFragment = ExamTemplateDetailFragment()
        detailFragment.exam = exam
        fragmentNavigation?.pushFragment(detailFragment)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
        val exam = adapter?.getItem(position) as ExamTemplateOutputModel
        // The deleteConfirmation string is a format pattern whose placeholder takes the template
        // title.
        val message = String.format(resources.getString(R.string.deleteConfirmation), exam.title)
        AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(getString(R.string.delete_exam))
            .setMessage(message)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                showProgressHudWithStatus(resources.getString(R.string.deleting))
                showProgressHudWithStatus("")
                // No row is removed here; the list changes only when a later load or update
                // broadcast refreshes it.
                ExamTemplateManager.getInstance(context!!).deleteExamTemplate(exam?.id ?: 0) {
                    dismissProgressHud()
                    if (it != null) {
                        showProgressHudErrorWithStatus(it)
                    } else {
                        showProgressHudSuccessWithStatus("")
                    }
                }
            }
            .setNegativeButton(android.R.string.no) { _, _ ->
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
        // Returning true consumes the long press, so it is not also handled as a tap.
        return true
    }

    override fun onDestroy() {
        // LocalBroadcastManager keeps one instance per application, so this reaches the same
        // manager the receiver was registered with.
        LocalBroadcastManager.getInstance(context!!.applicationContext).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
