/*
 * Lets a student enroll in a course by typing an enrollment code or filling it from a QR scan,
 * then sending it through StudentCourseManager. The scan button opens QrCodeActivity for a result
 * only when a stored camera flag is true, and otherwise hands off to MainActivity.check.
 * onActivityResult writes the scanned text into the same EditText the submit button reads, so a
 * scan only fills the field and the student still presses submit. BaseFragment's progress HUD
 * calls report sending, success and errors.
 */
package com.valnoren.fastattendance.student.courses

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.blikoon.qrcodescanner.QrCodeActivity
import com.valnoren.fastattendance.MainActivity
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.student.StudentCourseManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.paperdb.Paper

/**
 * A simple [Fragment] subclass.
 */
class StudentEnrollInCourseFragment : BaseFragment() {
    /**
     * Passed to startActivityForResult and matched in onActivityResult, so only the scanner's
     * result fills the code field.
     */
    private val REQUEST_CODE_QR_SCAN = 101

//region Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflateRootView(
        R.layout.fragment_student_enroll_in_course,
        inflater,
        container,
        savedInstanceState
    )
//endregion

    override fun setUpUI() {
        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        view!!.findViewById<Button>(R.id.qrCodeScanButton)?.setOnClickListener {
            // Read from the Paper book "setteings" under "isCameraAllowed" with a default of
            // false, so until something stores true every tap goes to MainActivity.check instead
            // of the scanner.
            if (!Paper.book("setteings").read<Boolean>("isCameraAllowed", false)){
                (activity as MainActivity).check()

                return@setOnClickListener
            }
            val mIntent = Intent(context, QrCodeActivity::class.java)
            startActivityForResult(mIntent, REQUEST_CODE_QR_SCAN)
        }

        view!!.findViewById<Button>(R.id.submitButton)?.setOnClickListener {
            val courseCodeEditText = view!!.findViewById<EditText>(R.id.courseEnrollmentCodeEditText)
            // A missing EditText or text becomes an empty string, which the check below rejects.
            val courseCode = courseCodeEditText?.text?.toString() ?: ""

            if (courseCode.isEmpty()) {
                showProgressHudErrorWithStatus(getString(R.string.codeEmpty))
                return@setOnClickListener
            }

            showProgressHudWithStatus(getString(R.string.sending))

            // The callback gets null on success or an error message; the HUD is dismissed first so
            // the result status replaces the sending one.
            StudentCourseManager.getInstance(context!!.applicationContext).enrollInCourse(courseCode) { error ->
                dismissProgressHud()

                if (error == null)
                    showProgressHudSuccessWithStatus(getString(R.string.sent))
                else
                    showProgressHudErrorWithStatus(error!!)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, for any request code, ends here. A dialog appears only
        // when the scanner put its decoding-error extra in the data.
        if (resultCode != Activity.RESULT_OK) {
            Log.d("NIO", "COULD NOT GET A GOOD RESULT.")
            data ?: return
            val result = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image")
            if (result != null) {
                val alertDialog = AlertDialog.Builder(context!!).create()
                alertDialog.setTitle("Scan Error")
                alertDialog.setMessage("QR Code could not be scanned")
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialog, which -> dialog.dismiss() }
                alertDialog.show()
            }
            return
        }
        // Reached only with RESULT_OK; results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_QR_SCAN) {
            if (data == null)
                return
            //Getting the passed result
            val result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult")

            // The scanned string is only placed in the field, not submitted.
            val courseCodeEditText = view!!.findViewById<EditText>(R.id.courseEnrollmentCodeEditText)
            courseCodeEditText?.setText(result)
        }
    }
}
