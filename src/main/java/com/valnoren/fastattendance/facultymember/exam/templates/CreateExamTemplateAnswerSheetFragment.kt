/*
 * Lets a faculty member add one answer sheet to an existing exam template. A caller sets exam and
 * examAnswerSheet, then setUpUI binds the draft's answer keys to a list whose edits are written
 * back into the draft. create() stamps the chosen model and the template id onto the draft and
 * sends it. The adapter takes the draft's key list when setUpUI runs, so the draft must already be
 * assigned by then. On success the screen closes after one second; on failure the error is shown
 * and the screen stays open.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.ExamTemplateManager
import com.valnoren.fastattendance.shared.BaseFragment
import info.hoang8f.android.segmented.SegmentedGroup
import io.swagger.client.model.CreateExamTemplateAnswerSheet
import io.swagger.client.model.ExamTemplateOutputModel

class CreateExamTemplateAnswerSheetFragment : BaseFragment() {

    /**
     * Template the sheet is added to. create() checks its answerSheets for a duplicate model and
     * copies its id into the draft.
     */
    var exam: ExamTemplateOutputModel? = null
    /**
     * Draft sent to the server. create() changes its model and examTemplateId in place, and key
     * edits from the list land in its answerKeys.
     */
    var examAnswerSheet: CreateExamTemplateAnswerSheet? = null
    var adapter: ExamAnswerKeyRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflateRootView(R.layout.fragment_create_exam_template_answer_sheet, inflater, container, savedInstanceState)

    override fun setUpUI() {
        view?.apply {
            findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener { fragmentNavigation?.popFragment() }

            // Preselects model A, the same model that create() falls back to.
            findViewById<SegmentedGroup>(R.id.examModelControl).check(R.id.aRadioButton)

            adapter = ExamAnswerKeyRecyclerViewAdapter(examAnswerSheet?.answerKeys)
            // Only the key and index are used. The new key overwrites the entry at that index of
            // the draft's own list, so create() sends the edits without reading them back from the
            // views.
            adapter?.keyChangedHandler = { _, _, key, index -> examAnswerSheet?.answerKeys?.get(index)?.key = key }
            requireView().findViewById<RecyclerView>(R.id.examTemplateAnswerKeysRecyclerView).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.examTemplateAnswerKeysRecyclerView).layoutManager = LinearLayoutManager(this@CreateExamTemplateAnswerSheetFragment.context, RecyclerView.VERTICAL, false)

            findViewById<Button>(R.id.addButton)?.setOnClickListener { create() }
        }
    }

    fun create() {
        if (examAnswerSheet != null) {
            with(examAnswerSheet!!) {
                // Maps the selected button to a model. Any id not listed, such as when no button
                // is checked, falls back to A.
                model = when (requireView().findViewById<SegmentedGroup>(R.id.examModelControl).checkedRadioButtonId) {
                    R.id.aRadioButton -> CreateExamTemplateAnswerSheet.ModelEnum.A
                    R.id.bRadioButton -> CreateExamTemplateAnswerSheet.ModelEnum.B
                    R.id.cRadioButton -> CreateExamTemplateAnswerSheet.ModelEnum.C
                    R.id.dRadioButton -> CreateExamTemplateAnswerSheet.ModelEnum.D
                    R.id.eRadioButton -> CreateExamTemplateAnswerSheet.ModelEnum.E
                    else -> CreateExamTemplateAnswerSheet.ModelEnum.A
                }
            }
        }

        // The two model enums are distinct types, so they are compared by name. No draft means the
        // template already has all five models.
        if (examAnswerSheet == null || exam?.answerSheets?.firstOrNull { it.model?.name == examAnswerSheet?.model?.name } != null) {
            showProgressHudErrorWithStatus(getString(R.string.the_exam_model_exists))
            return
        }

        // Links the draft to its template; a null exam leaves the id null.
        examAnswerSheet?.examTemplateId = exam?.id

        showProgressHudWithStatus("")

        ExamTemplateManager
                .getInstance(context!!)
                .createAnswerSheet(examAnswerSheet!!) { error ->
                    dismissProgressHud()
                    if (error != null) {
                        showProgressHudErrorWithStatus(error)
                    } else {
                        showProgressHudSuccessWithStatus("")
                        // The screen is popped 1000 ms after the success status appears.
                        mainHandler.postDelayed({
                            fragmentNavigation?.popFragment()
                        }, 1000)
                    }
                }
    }





}
