/*
 * Shows one exam's settings for editing and links to its related screens. setUpUI fills four text
 * fields from the exam that the caller assigns before display. It wires buttons that push the
 * answer-sheet and student screens with the same exam object, and one that launches the sheet
 * scanner with the exam id. update reads the fields back, parses the numbers and sends them
 * through ExamManager, showing a progress HUD until the callback reports an error or success.
 */
package com.valnoren.fastattendance.facultymember.exam.course

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.exam.SheetScannerActivity
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.ExamOutputModel
import io.swagger.client.model.UpdateExamInputModel

class ExamDetailFragment : BaseFragment() {
    /**
     * Must be assigned before the fragment is shown, since setUpUI reads it once; a null exam
     * leaves the fields without exam values and sends a null exam id on update.
     */
    var exam: ExamOutputModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflateRootView(R.layout.fragment_exam_detail, inflater, container, savedInstanceState)

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<EditText>(R.id.examTitleEditText)?.setText(exam?.title)
        // Numbers are shown with toString, so a mark of 2.5 appears as "2.5"; update parses these
        // same texts back.
        requireView().findViewById<EditText>(R.id.numberOfQuestionsEditText)?.setText(exam?.numberOfQuestions?.toString())
        requireView().findViewById<EditText>(R.id.numberOfChoicesEditText)?.setText(exam?.numberOfChoices?.toString())
        requireView().findViewById<EditText>(R.id.marksForEachQuestionEditText)?.setText(exam?.markOfEachQuestion?.toString())

        requireView().findViewById<Button>(R.id.keysButton)?.setOnClickListener {
            val fragment = ExamAnswerSheetsFragment()
            fragment.exam = exam
            fragmentNavigation?.pushFragment(fragment)
        }

        requireView().findViewById<Button>(R.id.studentsButton)?.setOnClickListener {
            val fragment = ExamStudentsFragment()
            fragment.exam = exam
            fragmentNavigation?.pushFragment(fragment)
        }

        requireView().findViewById<Button>(R.id.scanButton)?.setOnClickListener {
            openSheetScanner()
        }

        requireView().findViewById<Button>(R.id.exportButton)?.setOnClickListener {

        }

        requireView().findViewById<Button>(R.id.updateExamButton)?.setOnClickListener {
            update()
        }
    }

    private fun openSheetScanner() {
        val i = Intent(requireContext(), SheetScannerActivity::class.java)
        i.putExtra("isTemplate", false)
        // A null exam still sends the extra, as 0L.
        i.putExtra("examId", exam?.id ?: 0L)
        startActivity(i)
    }

    private fun update() {
        val options: UpdateExamInputModel = UpdateExamInputModel()
        options.examId = exam?.id
        // Unparsable or empty text gives null instead of throwing: "3" becomes 3.0, while "abc" or
        // "" becomes null.
        options.markOfEachQuestion = requireView().findViewById<EditText>(R.id.marksForEachQuestionEditText)?.text?.toString()?.toDoubleOrNull()
        // toIntOrNull rejects decimal text, so "4.0" here becomes null.
        options.numberOfChoices = requireView().findViewById<EditText>(R.id.numberOfChoicesEditText)?.text?.toString()?.toIntOrNull()
        options.numberOfQuestions = requireView().findViewById<EditText>(R.id.numberOfQuestionsEditText)?.text?.toString()?.toIntOrNull()
        options.title = requireView().findViewById<EditText>(R.id.examTitleEditText)?.text?.toString()
        // Every update sent from this screen sets allowCopy to false.
        options.allowCopy = false

        // The plain HUD is dismissed first in the callback so that the error or success HUD can
        // replace it.
        showProgressHudWithStatus("")
        ExamManager.getInstance(requireContext()).updateExam(options) { error ->
            dismissProgressHud()

            if (error != null) {
                // The error value from the manager is shown as the HUD text without change.
                showProgressHudErrorWithStatus(error)
            } else {
                showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
            }
        }
    }
}
