/*
 * Lists a course's exams from ExamManager's shared courseExams list. The list reloads when the
 * screen is set up, on pull-to-refresh, and whenever a local broadcast with the manager's
 * exam-updated action arrives. A tap pushes the detail screen for that exam. A long press asks for
 * confirmation and then deletes through the manager. The receiver is registered in setUpUI and
 * unregistered in onDestroy, and each loadData callback stops the refresh spinner and, on success,
 * gives the adapter the manager's current list.
 */
package com.valnoren.fastattendance.facultymember.exam.course

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.exam.course.adapters.ExamListRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.FacultyMemberCourseViewModel

class ExamListFragment : BaseFragment(), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {
    /**
     * Set by the caller before display; a null course makes loadData request id 0L.
     */
    var course: FacultyMemberCourseViewModel? = null

    var adapter: ExamListRecyclerViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflateRootView(R.layout.fragment_exam_list, inflater, container, savedInstanceState)

    override fun setUpUI() {
        registerReceiver();

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // The adapter starts with whatever courseExams already holds, which can be data from an
        // earlier load, until loadData replaces it.
        adapter = ExamListRecyclerViewAdapter(ExamManager.getInstance(requireContext()).courseExams)
        adapter?.setOnItemClickListener(this)
        adapter?.onItemLongClickListener = this

        requireView().findViewById<RecyclerView>(R.id.examsRecyclerView)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.examsRecyclerView)?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Setup refresh listener which triggers new data loading
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            loadData()
        }
        // The spinner is turned on by hand so the first load shows the same progress as a pull.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        loadData()
    }

    fun loadData() {
        // The result is not passed in; the callback reads courseExams from the manager again, so
        // the adapter gets whatever that list holds when the callback runs.
        ExamManager.getInstance(requireContext()).loadExams(course?.id ?: 0L) { error ->
            // The screen may be gone by the time the answer comes; under a pushed screen it still
            // takes the new list.
            if (context == null) return@loadExams
            // Uses the nullable rootView with safe calls, so a missing view skips the spinner
            // reset instead of throwing.
            rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (error != null) {
                showProgressHudErrorWithStatus(error)
            } else {
                // On error the adapter keeps its previous data.
                adapter?.setNewData(ExamManager.getInstance(requireContext()).courseExams)
            }
        }
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // Only the manager's exam-updated action triggers a reload; other actions are ignored.
            if (ExamManager.getInstance(requireContext()).examUpdatedNotification == intent?.action) {
                loadData()
            }
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ExamManager.getInstance(requireContext()).examUpdatedNotification)
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mMessageReceiver, intentFilter)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
        // As in the template list: a confirmed delete removes the exam, and the manager's
        // exam-updated broadcast reloads the list.
        val exam = adapter?.getItem(position) as ExamOutputModel
        AlertDialog.Builder(requireActivity(), android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(getString(R.string.delete_exam))
            .setMessage(String.format(resources.getString(R.string.deleteConfirmation), exam.title))
            .setPositiveButton(android.R.string.yes) { _, _ ->
                showProgressHudWithStatus(resources.getString(R.string.deleting))
                ExamManager.getInstance(requireContext()).deleteExam(exam.id) {
                    dismissProgressHud()
                    // Success shows a HUD with empty text; the list itself changes only when the
                    // broadcast arrives.
                    if (it != null) showProgressHudErrorWithStatus(it) else showProgressHudSuccessWithStatus("")
                }
            }
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
        // Returning true marks the long press as handled.
        return true
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val exam = adapter?.getItem(position) as ExamOutputModel

        val fragment = ExamDetailFragment()
        // The detail screen gets the exam instance that the adapter holds at this position.
        fragment.exam = exam
        fragmentNavigation?.pushFragment(fragment)
    }

    override fun onDestroy() {
        // LocalBroadcastManager.getInstance works from the application context, so this returns
        // the same manager that registerReceiver used with requireContext().
        LocalBroadcastManager.getInstance(requireContext().applicationContext).unregisterReceiver(
            mMessageReceiver)

        super.onDestroy()
    }
}
