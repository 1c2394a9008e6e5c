/*
 * Shows one exam template in editable fields, saves edits back through ExamTemplateManager, and
 * offers actions on it: viewing its keys, scanning sheets, copying its sharing code and creating
 * exams from it for chosen courses. The exam field must be set before setUpUI runs, since setUpUI
 * fills every field from it and later handlers read its id. setUpUI also starts a course load so
 * that the course list held by FacultyMemberCourseManager can be read when the send-to-courses
 * dialog opens. Each save or bulk create shows a progress hud, then an error or success status
 * when its callback returns.
 */
package com.valnoren.fastattendance.facultymember.exam.templates

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.exam.SheetScannerActivity
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import com.valnoren.fastattendance.managers.facultymember.ExamTemplateManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.CreateBulkExamsFromTemplateInputModel
import io.swagger.client.model.ExamTemplateOutputModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.UpdateExamTemplateInputModel

class ExamTemplateDetailFragment: BaseFragment() {
    /**
     * Set by the caller before the fragment is pushed; if it stays null the fields start empty and
     * requests carry a null id.
     */
    var exam: ExamTemplateOutputModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflateRootView(R.layout.fragment_exam_template_detail,
        inflater, container, savedInstanceState)

    override fun setUpUI() {

        // The empty callback ignores the result; the dialog later reads the manager's courses
        // property, so if loading has not finished that list may still be null or empty.
        FacultyMemberCourseManager.getInstance(requireContext().applicationContext).loadCourses {  }

        requireView().findViewById<EditText>(R.id.examTitleEditText)?.setText(this.exam?.title)
        requireView().findViewById<EditText>(R.id.numberOfQuestionsEditText)?.setText(this.exam?.numberOfQuestions?.toString())
        requireView().findViewById<EditText>(R.id.numberOfChoicesEditText)?.setText(this.exam?.numberOfChoices?.toString())
        requireView().findViewById<EditText>(R.id.marksForEachQuestionEditText)?.setText(this.exam?.markOfEachQuestion?.toString())
        // This runs before the change listener below is attached, so filling the form does not
        // trigger a save.
        requireView().findViewById<Switch>(R.id.allowExamSharingSwitch)?.isChecked = this.exam?.allowCopy ?: false
        requireView().findViewById<TextView>(R.id.sharingCodeTextView).setText(this.exam?.code)

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<Button>(R.id.keysButton)?.setOnClickListener {
            val vc = ExamTemplateKeysFragment()
            vc.exam = exam
            fragmentNavigation?.pushFragment(vc)
        }

        requireView().findViewById<Button>(R.id.scanButton)?.setOnClickListener {
            openSheetScanner()
        }

        requireView().findViewById<Button>(R.id.sendToCoursesButton)?.setOnClickListener {
            showCourseSelectionDialog()
        }

        requireView().findViewById<Button>(R.id.updateExamButton)?.setOnClickListener {
            update()
        }

        // Toggling the switch saves the whole form, including any unsaved text edits, not just the
        // sharing flag.
        requireView().findViewById<Switch>(R.id.allowExamSharingSwitch)?.setOnCheckedChangeListener { _, _ ->
            update()
        }

        requireView().findViewById<TextView>(R.id.sharingCodeTextView).setOnClickListener {
            copyToClipboard()
            Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
        }

    }

    private fun openSheetScanner() {
        val intent = Intent(requireContext(), SheetScannerActivity::class.java).apply {
            putExtra("isTemplate", true)
            // A missing id is sent as 0L, alongside isTemplate set to true.
            putExtra("examId", exam?.id ?: 0L)
        }
        startActivity(intent)
    }

    private fun copyToClipboard() {
        val sharingCodeTextView = requireView().findViewById<TextView>(R.id.sharingCodeTextView)
        // Copies whatever the view shows, which is the template's code as set in setUpUI.
        val textToCopy = sharingCodeTextView.text
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Exam Sharing Code", textToCopy)
        clipboard.setPrimaryClip(clip)
    }

    private fun update() {
        // The request is built from the current field contents, not from the exam object, so
        // unsaved edits are included.
        val updateViewModel = UpdateExamTemplateInputModel()

        updateViewModel.allowCopy = requireView().findViewById<Switch>(R.id.allowExamSharingSwitch).isChecked
        updateViewModel.examTemplateId = exam?.id
        // Text that does not parse becomes null instead of throwing: "2.5" gives 2.5, while "" or
        // "2,5" gives null.
        updateViewModel.markOfEachQuestion = requireView().findViewById<EditText>(R.id.marksForEachQuestionEditText)?.text?.toString()?.toDoubleOrNull()
        updateViewModel.numberOfChoices = requireView().findViewById<EditText>(R.id.numberOfChoicesEditText)?.text?.toString()?.toIntOrNull()
        updateViewModel.numberOfQuestions = requireView().findViewById<EditText>(R.id.numberOfQuestionsEditText)?.text?.toString()?.toIntOrNull()
        updateViewModel.title = requireView().findViewById<EditText>(R.id.examTitleEditText)?.text?.toString()

        showProgressHudWithStatus("")
        // The callback gets an error message or null; a message shows the error and returns early,
        // null falls through to the success status.
        ExamTemplateManager.getInstance(requireContext()).updateExamTemplate(updateViewModel) {
            dismissProgressHud()
            it?.let {
                showProgressHudErrorWithStatus(it)
                return@updateExamTemplate
            }

            showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
        }
    }

    private fun showCourseSelectionDialog() {
        val courses = FacultyMemberCourseManager.getInstance(requireContext().applicationContext).courses
        // Names keep the order of courses, so the index which in the click handler maps back to
        // the same course.
        val courseNames = courses?.map { it.title }?.toTypedArray()
        val selectedCourses = ArrayList<FacultyMemberCourseViewModel>()

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.selectCourses))
            .setMultiChoiceItems(courseNames, null) { dialog, which, isChecked ->
                if (courses != null) {
                    val course = courses[which]
                    if (isChecked) {
                        selectedCourses.add(course)
                    } else {
                        // Each item toggles between checked and unchecked, so a course is added at
                        // most once and removal finds that entry.
                        selectedCourses.remove(course)
                    }
                }
            }
            .setPositiveButton("Ok") { dialog, which ->
                // Handle the selection here.
                val model = CreateBulkExamsFromTemplateInputModel()
                model.examTemplateId = this.exam?.id
                // Ids follow the order of checking: ticking the third course and then the first
                // gives [third id, first id].
                model.courseIds = selectedCourses.map { it.id }

                ExamManager.getInstance(requireContext()).also { manager ->
                    showProgressHudWithStatus("")
                    // Same error convention as update; success shows an empty status.
                    manager.createBulkExamsFromTemplate(model) {
                        dismissProgressHud()
                        it?.let {
                            showProgressHudErrorWithStatus(it)
                            return@createBulkExamsFromTemplate
                        }

                        showProgressHudSuccessWithStatus("")
                    }
                }
            }
            .setNegativeButton("Cancel", null)

        builder.create().show()
    }

}
