/*
 * Shows an exam answer sheet's answer keys as an editable list and saves the whole sheet when the
 * add button is pressed. The adapter reports each selection through keyChangedHandler, which
 * writes the new key straight into examAnswerSheet's answerKeys list. So edits build up in that
 * one object until create sends it. The back button pops the fragment without saving.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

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
import com.valnoren.fastattendance.managers.facultymember.ExamTemplateManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.ExamTemplateOutputModel
import io.swagger.client.model.UpdateExamTemplateAnswerSheet

class EditExamTemplateAnswerSheetFragment : BaseFragment() {

    var exam: ExamTemplateOutputModel? = null
    /**
     * Must be assigned before setUpUI and create run. The adapter is built on this sheet's
     * answerKeys list, so row indexes match positions in that list.
     */
    var examAnswerSheet: UpdateExamTemplateAnswerSheet? = null
    var adapter: ExamAnswerKeyRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_edit_exam_template_answer_sheet, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // The title is whatever toString gives for the sheet's model. When the sheet is null, the
        // title reads "null".
        requireView().findViewById<TextView>(R.id.titleTextView)?.text = examAnswerSheet?.model.toString()
        adapter = ExamAnswerKeyRecyclerViewAdapter(examAnswerSheet?.answerKeys)
        // Picking C on the third row sets answerKeys[2].key to C. Nothing reaches the manager
        // until create runs.
        adapter?.keyChangedHandler = { group, checkedId, key, index ->
            examAnswerSheet?.answerKeys?.get(index)?.key = key
        }

        requireView().findViewById<RecyclerView>(R.id.examTemplateAnswerKeysRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.examTemplateAnswerKeysRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<Button>(R.id.addButton)?.setOnClickListener {
            create()
        }
    }

    /**
     * Sends the whole edited sheet to ExamTemplateManager and shows a progress hud until the
     * callback arrives. The hud then switches to the error text or to a success state. The !!
     * throws if examAnswerSheet was never assigned.
     */
    fun create() {
        showProgressHudWithStatus("")

        ExamTemplateManager.getInstance(requireContext()).updateAnswerSheet(examAnswerSheet!!) { error ->
            dismissProgressHud()
            if (error != null) {
                showProgressHudErrorWithStatus(error)
            }
            else {
                showProgressHudSuccessWithStatus("")
            }
        }
    }

}
