/*
 * Lists the answer sheets of one exam template and routes a tap to editing, a long press to a
 * delete confirmation and the add button to creating a new sheet. The pushing code sets exam
 * before the view is built; setUpUI then binds the views, fills the adapter from that exam and
 * registers a local broadcast receiver. When the manager's answer-sheet-updated action arrives, or
 * the user swipes to refresh, loadData re-reads the template from ExamTemplateManager's cached
 * list and hands its sheets to the adapter. The receiver is unregistered in onDestroy.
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
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.ExamTemplateManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.ExamTemplateAnswerSheetOutputModel
import io.swagger.client.model.ExamTemplateOutputModel
import io.swagger.client.model.UpdateExamTemplateAnswerSheet

import dorlatro.toUpdateModel

class ExamTemplateKeysFragment : BaseFragment(), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener {
    /**
     * Supplies the title, the first list contents and the id that loadData and newAnswerKey use;
     * when it is null, newAnswerKey is called with id 0.
     */
    var exam: ExamTemplateOutputModel? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_exam_template_keys, inflater, container, savedInstanceState)
    }

    /**
     * Created in setUpUI, so a loadData call before that only replaces exam.
     */
    var adapter: ExamTemplateKeysRecyclerViewAdapter? = null

    override fun setUpUI() {
        registerReceiver()
        val titleTextView = requireView().findViewById<TextView>(R.id.titleTextView)
        titleTextView?.text = exam?.title

        val backBarButton = requireView().findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener { fragmentNavigation?.popFragment() }

        // The first list comes from the exam passed in, not from the manager; only loadData reads
        // the manager's cache.
        adapter = ExamTemplateKeysRecyclerViewAdapter(exam?.answerSheets)
        adapter?.setOnItemClickListener(this)
        adapter?.setOnItemLongClickListener(this)

        val keysRecyclerView = requireView().findViewById<RecyclerView>(R.id.examTemplateKeysRecyclerView)
        keysRecyclerView?.adapter = adapter
        keysRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        val addButton = requireView().findViewById<ImageButton>(R.id.addButton)
        addButton?.setOnClickListener {
            val createExamTemplateAnswerSheetFragment = CreateExamTemplateAnswerSheetFragment()
            createExamTemplateAnswerSheetFragment.exam = exam
            // The blank sheet comes from the manager for this exam's id and goes to the create
            // screen together with the exam.
            val examAnswerSheet = ExamTemplateManager.getInstance(context!!)?.newAnswerKey(exam?.id ?: 0)
            createExamTemplateAnswerSheetFragment.examAnswerSheet = examAnswerSheet
            fragmentNavigation?.pushFragment(createExamTemplateAnswerSheetFragment)
        }

        val swipeContainer = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeContainer?.setOnRefreshListener { loadData() }
    }

    fun loadData() {
        // Matches the cached template by id; with no match, exam becomes null and the adapter
        // receives null sheets.
        exam = ExamTemplateManager.getInstance(context!!)?.examTemplates?.find{ it.id == exam?.id }
        adapter?.setNewData(exam?.answerSheets)
        // Ends the swipe spinner; the safe call skips it when the view is already gone.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Copies the tapped sheet into an update request: its answer keys, its id as the target
        // sheet id and its model converted with toUpdateModel.
        val data = adapter?.getItem(position) as ExamTemplateAnswerSheetOutputModel
        val updateExamTemplateAnswerSheet = UpdateExamTemplateAnswerSheet()
        updateExamTemplateAnswerSheet.answerKeys = data.answerKeys
        updateExamTemplateAnswerSheet.examTemplateAnswerSheetId = data.id
        updateExamTemplateAnswerSheet.model = data.model.toUpdateModel()

        val editExamTemplateAnswerSheetFragment = EditExamTemplateAnswerSheetFragment()
        editExamTemplateAnswerSheetFragment.exam = exam
        editExamTemplateAnswerSheetFragment.examAnswerSheet = updateExamTemplateAnswerSheet
        fragmentNavigation?.pushFragment(editExamTemplateAnswerSheetFragment)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
        val data = adapter?.getItem(position) as ExamTemplateAnswerSheetOutputModel
        // The deleteConfirmation format is filled with the sheet model's string form.
        val message = String.format(resources.getString(R.string.deleteConfirmation), data.model.toString())
        activity?.let {
            AlertDialog.Builder(it, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getString(R.string.delete_exam_model))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        showProgressHudWithStatus(resources.getString(R.string.deleting))
                        showProgressHudWithStatus("")
                        // The callback gets null on success and an error message otherwise; it
                        // does not reload the list, which happens through the broadcast receiver
                        // or a swipe refresh.
                        ExamTemplateManager.getInstance(context!!)?.deleteSheet(data.id) {
                            dismissProgressHud()
                            if (it == null) {
                                showProgressHudSuccessWithStatus("")
                            } else {
                                showProgressHudErrorWithStatus(it)
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.no) { _, _ -> }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
        } ?: throw NullPointerException()
        // Marks the long press as handled.
        return true
    }

    /**
     * Reloads only for the manager's answer-sheet-updated action and ignores any other action.
     */
    private val mMessageReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (ExamTemplateManager.getInstance(this@ExamTemplateKeysFragment.context!!)?.examTemplateAnswerSheetUpdatedNotification == intent?.action) {
                loadData()
            }
        }
    }

    fun registerReceiver() {
        val intentFilter = IntentFilter()
        // The filter holds the same action string that the receiver compares against.
        intentFilter.addAction(ExamTemplateManager.getInstance(context!!)?.examTemplateAnswerSheetUpdatedNotification)
        LocalBroadcastManager.getInstance(context!!).registerReceiver(mMessageReceiver, intentFilter)
    }

    override fun onDestroy() {
        // Pairs with the registration in setUpUI and runs before super.onDestroy.
        LocalBroadcastManager.getInstance(context!!.applicationContext).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }
}
