/*
 * Lets a faculty member create an exam template in one of two ways: from scratch, using a title, a
 * sharing switch and three numeric fields, or by copying an existing template through its sharing
 * code. setUpUI fills the numeric fields with defaults and wires three buttons. Each submit path
 * checks only that its one required text field is not empty, shows a progress status, and calls
 * the matching ExamTemplateManager method. Both paths close the screen one second after success,
 * and keep it open showing the error on failure.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.ExamTemplateManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.CopyExamTemplateInputModel
import io.swagger.client.model.CreateExamTemplateInputModel

class CreateExamTemplateFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflateRootView(R.layout.fragment_create_exam_template, inflater, container, savedInstanceState)

    override fun setUpUI() {
        view?.apply {
            // Defaults are 100 questions with 5 choices each and 1 mark per question, and the user
            // can overwrite any of them before creating.
            findViewById<EditText>(R.id.numberOfQuestionsEditText)?.setText("100")
            findViewById<EditText>(R.id.numberOfChoicesEditText)?.setText("5")
            findViewById<EditText>(R.id.marksForEachQuestionEditText)?.setText("1")

            findViewById<Button>(R.id.createExamButton)?.setOnClickListener { createExam() }
            findViewById<Button>(R.id.createExamFromCodeButton)?.setOnClickListener { createExamFromCode() }
            findViewById<Button>(R.id.cancelButton)?.setOnClickListener { fragmentNavigation?.popFragment() }
        }
    }

    /**
     * Only the title is validated here. The three numbers are parsed as typed, so a blank or
     * non-numeric field reaches the request as null.
     */
    private fun createExam() {
        if (requireView().findViewById<EditText>(R.id.examTitleEditText).text.isNullOrEmpty()) {
            showProgressHudErrorWithStatus(getString(R.string.please_enter_exam_title))
            return
        }

        val input =
            CreateExamTemplateInputModel()
                .also {
                    it.title = requireView().findViewById<EditText>(R.id.examTitleEditText).text.toString()
                    it.allowCopy = requireView().findViewById<Switch>(R.id.allowExamSharingSwitch).isChecked
                    // Parsed as a decimal, so a fractional mark such as "0.5" is accepted. Text that
                    // does not parse is sent as null, which the server refuses.
                    it.markOfEachQuestion = requireView().findViewById<EditText>(R.id.marksForEachQuestionEditText).text.toString().toDoubleOrNull()
                    // Unlike the mark, these are parsed as integers: "5" gives 5, while "5.0" or
                    // "" gives null.
                    it.numberOfChoices = requireView().findViewById<EditText>(R.id.numberOfChoicesEditText).text.toString().toIntOrNull()
                    it.numberOfQuestions = requireView().findViewById<EditText>(R.id.numberOfQuestionsEditText).text.toString().toIntOrNull()
                }

        showProgressHudWithStatus("")

        // The callback receives an error message or null, and null is treated as success.
        ExamTemplateManager
                .getInstance(context!!)
                .createExam(input) { error ->
                    dismissProgressHud()
                    if (error != null) {
                        showProgressHudErrorWithStatus(error)
                    } else {
                        showProgressHudSuccessWithStatus(getString(R.string.exam_created))
                        // The screen is popped 1000 ms after the success status, leaving time to
                        // read it.
                        mainHandler.postDelayed({
                            fragmentNavigation?.popFragment()
                        }, 1000)
                    }
                }
    }

    /**
     * Only emptiness is checked before sending, so text made only of spaces passes and is sent as
     * typed.
     */
    private fun createExamFromCode() {
        if (requireView().findViewById<EditText>(R.id.sharingCodeEditText).text.isNullOrEmpty()) {
            showProgressHudErrorWithStatus(getString(R.string.please_enter_sharing_code))
            return
        }

        val input =
            CopyExamTemplateInputModel()
                .also {
                    it.examCode = requireView().findViewById<EditText>(R.id.sharingCodeEditText).text.toString()
                }

        showProgressHudWithStatus("")

        ExamTemplateManager
                .getInstance(context!!)
                .copyExamTemplate(input) { error ->
                    dismissProgressHud()
                    if (error != null) {
                        showProgressHudErrorWithStatus(error)
                    } else {
                        showProgressHudSuccessWithStatus(getString(R.string.exam_created))
                        mainHandler.postDelayed({
                            fragmentNavigation?.popFragment()
                        }, 1000)
                    }
                }
    }
}
