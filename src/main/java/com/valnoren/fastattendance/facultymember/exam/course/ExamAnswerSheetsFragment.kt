/*
 * Shows one exam's answer sheets in a list and lets the user add, open or delete them. setUpUI
 * wires up the list, buttons and swipe refresh, and registers a local broadcast receiver. loadData
 * re-reads the exam by id from the ExamManager's course exams and hands its sheets to the adapter.
 * Adding and deleting go through ExamManager callbacks, a tap pushes ExamAnswerSheetKeysFragment
 * with an editable copy of the sheet, and the receiver is unregistered in onDestroy. The exam
 * field must be set before setUpUI runs, because the title, the first list and every manager call
 * read it.
 */
package com.valnoren.fastattendance.facultymember.exam.course

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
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
import com.valnoren.fastattendance.facultymember.exam.course.adapters.ExamAnswerSheetsRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.ExamAnswerSheetOutputModel
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.UpdateExamAnswerSheet

import dorlatro.toUpdateModel

/**
 * Implements both adapter listeners, so the adapter forwards taps and long presses on rows to this
 * fragment.
 */
class ExamAnswerSheetsFragment : BaseFragment(),
    BaseQuickAdapter.OnItemClickListener,
    BaseQuickAdapter.OnItemLongClickListener{

    /**
     * loadData replaces this with the matching cached entry, and opening a sheet passes this same
     * reference on to the keys fragment.
     */
    public var exam: ExamOutputModel? = null
    /**
     * Created in setUpUI, so a loadData call before then updates only the exam.
     */
    var adapter: ExamAnswerSheetsRecyclerViewAdapter? = null
    // Reloads the answer sheets whenever the exam manager announces an exam update
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent?
        ) {
            // Only the exam-updated action triggers a reload. The receiver is unregistered in
            // onDestroy, so the fragment still has its context here.
            if (ExamManager.getInstance(this@ExamAnswerSheetsFragment.context!!).examUpdatedNotification
                    .equals(intent?.getAction())
            ) {
                loadData()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return this.inflateRootView(R.layout.fragment_exam_answer_sheets, inflater, container,savedInstanceState)
    }

    override
    fun setUpUI() {

        // Registering here means exam updates announced while the list is set up trigger loadData.
        this.registerReceiver()

        requireView().findViewById<TextView?>(R.id.titleTextView)?.setText(this.exam?.getTitle())


        requireView().findViewById<ImageView?>(R.id.backBarButton)?.setOnClickListener(View.OnClickListener { view: View? ->
            fragmentNavigation?.popFragment()
        })

        // The first rows come from the exam as it was passed in, not from the manager's cache.
        this.adapter = ExamAnswerSheetsRecyclerViewAdapter(this.exam?.getAnswerSheets())
        adapter?.setOnItemClickListener(this)
        adapter?.setOnItemLongClickListener(this)

        requireView().findViewById<RecyclerView?>(R.id.examAnswerSheetsRecyclerView)?.setAdapter(this.adapter)
        requireView().findViewById<RecyclerView?>(R.id.examAnswerSheetsRecyclerView)?.setLayoutManager(LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false))

        requireView().findViewById<ImageButton?>(R.id.addButton)?.setOnClickListener(View.OnClickListener { view: View? ->
            // Adds a key of the first model A-E the exam lacks, every answer A; a tap then edits it.
            val manager = ExamManager.getInstance(this.context!!)
            val examId = this.exam?.getId() ?: 0
            // A null sheet is reported with the "model exists" message, and nothing is sent.
            val sheet = manager.newAnswerKey(examId)
            if (sheet == null) {
                this.showProgressHudErrorWithStatus(getString(R.string.the_exam_model_exists))
                return@OnClickListener
            }
            // Tries indexes 0 to 4 in order and takes the first one that checkValidModel returns
            // null for. If 0 and 1 return non-null and 2 returns null, examModel(2) is used; if
            // none match, examModel gets -1.
            sheet.model = manager.examModel((0..4).firstOrNull { manager.checkValidModel(examId, it) == null } ?: -1)
            this.showProgressHudWithStatus("")
            // On success the list is rebuilt from the manager's cache instead of inserting the new
            // sheet locally.
            manager.addAnswerSheet(sheet) { error ->
                this.dismissProgressHud()
                if (error != null) this.showProgressHudErrorWithStatus(error) else this.loadData()
            }
        })

        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.setOnRefreshListener(
            SwipeRefreshLayout.OnRefreshListener {
                this.loadData()
            })


    }

    /**
     * The filter holds only the manager's exam-updated action, the same one onReceive compares
     * against.
     */
    fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(ExamManager.getInstance(context!!).examUpdatedNotification)
        LocalBroadcastManager.getInstance(context!!).registerReceiver(mMessageReceiver, filter)
    }

    override fun onDestroy() {
        // Uses the application context to unregister. LocalBroadcastManager keeps one instance per
        // process, so this finds the receiver that was registered with the fragment's context.
        LocalBroadcastManager.getInstance(requireContext().applicationContext).unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

    fun loadData(){

        // Looks up the exam with the same id among courseExams. For example, if the current id is
        // 7 and no cached exam has id 7, exam becomes null and the adapter is given null data.
        this.exam = ExamManager.getInstance(this.context!!).courseExams?.firstOrNull(){ it.getId() == this.exam?.getId()}
        this.adapter?.setNewData(this.exam?.getAnswerSheets())
        // Stops the refresh spinner on every load, whether a swipe started it or not.
        view?.findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.setRefreshing(false)

    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {

        // Rows hold ExamAnswerSheetOutputModel items, so the cast takes the tapped sheet.
        val examAnswerSheetOutputModel = adapter?.getItem(position) as ExamAnswerSheetOutputModel
        // Copies the keys, id and converted model into an update model, so the keys screen edits
        // that copy rather than the list item.
        var updateExamAnswerSheet = UpdateExamAnswerSheet()
        updateExamAnswerSheet.setAnswerKeys(examAnswerSheetOutputModel.getAnswerKeys())
        updateExamAnswerSheet.setExamAnswerSheetId(examAnswerSheetOutputModel.getId())
        updateExamAnswerSheet.setModel(examAnswerSheetOutputModel.getModel().toUpdateModel())

        val fragment = ExamAnswerSheetKeysFragment()
        fragment.exam = this.exam
        fragment.examAnswerSheet = updateExamAnswerSheet
        fragmentNavigation?.pushFragment(fragment)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {

        val model = adapter?.getItem(position) as ExamAnswerSheetOutputModel

        val deleteConfirmation = resources.getString(R.string.deleteConfirmation)
        // Puts the sheet's model text into the confirmation template.
        val deleteMessage = String.format(deleteConfirmation, model.getModel().toString())

        AlertDialog.Builder(activity!!, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(getString(R.string.delete_exam_model))
            .setMessage(deleteMessage)
            .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->

                val deleting = resources.getString(R.string.deleting)
                this.showProgressHudWithStatus(deleting)
                this.showProgressHudWithStatus("")

                // A missing exam sends exam id 0.
                ExamManager.getInstance(this.context!!).deleteAnswerSheet(this.exam?.getId() ?: 0, model.getId()) { error ->
                    this.dismissProgressHud()

                    if (error != null) {
                        this.showProgressHudErrorWithStatus(error)
                    } else {
                        // After a successful delete, the sheet with the same id is removed locally
                        // and the adapter is reset; no reload is made.
                        this.exam?.getAnswerSheets()?.removeIf { it.getId() == model.getId() }
                        this.adapter?.setNewData(this.exam?.getAnswerSheets())
                        this.showProgressHudSuccessWithStatus("")
                    }

                }
            })
            .setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, which -> })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()

        // Returning true consumes the long press.
        return true
    }
}
