/*
 * Lets a faculty member edit the answer keys of an exam answer sheet and save them. The caller
 * sets examAnswerSheet before the view is set up. setUpUI then builds the key adapter from its
 * answerKeys. Each key change the adapter reports is written back into that sheet by index. The
 * add button passes the whole edited sheet to ExamManager.updateAnswerSheet, and a progress HUD is
 * shown while it runs.
 */
package com.valnoren.fastattendance.facultymember.exam.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.exam.templates.ExamAnswerKeyRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.UpdateExamAnswerSheet

class ExamAnswerSheetKeysFragment: BaseFragment() {
    var exam: ExamOutputModel? = null
    var examAnswerSheet: UpdateExamAnswerSheet? = null
    var adapter: ExamAnswerKeyRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_exam_answer_sheet_keys, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {  fragmentNavigation?.popFragment() }

        requireView().findViewById<TextView>(R.id.titleTextView)?.text = examAnswerSheet?.model.toString()

        adapter = ExamAnswerKeyRecyclerViewAdapter(examAnswerSheet?.answerKeys)
        // Store the chosen key on the answer at the changed position
        adapter?.keyChangedHandler = { group, checkedId, key, index ->
            examAnswerSheet?.answerKeys?.get(index)?.key = key
        }

        requireView().findViewById<RecyclerView>(R.id.examTemplateAnswerKeysRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.examTemplateAnswerKeysRecyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        requireView().findViewById<Button>(R.id.addButton)?.setOnClickListener { create() }
    }

    /**
     * This needs both context and examAnswerSheet to be non-null, because the !! operators throw
     * otherwise. The callback first hides the HUD, then shows the error text when one comes back,
     * or an empty success HUD when it does not.
     */
    fun create() {
        showProgressHudWithStatus("")

        ExamManager.getInstance(context!!).updateAnswerSheet(examAnswerSheet!!) { error ->
            dismissProgressHud()

            if (error != null)
                showProgressHudErrorWithStatus(error)
            else
                showProgressHudSuccessWithStatus("")
        }
    }
}
