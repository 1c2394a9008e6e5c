/*
 * Runs the student attendance menu: it shows an optional ad, takes an attendance code typed in or
 * filled from a QR scan, sends it through StudentAttendanceManager, and opens course-based screens
 * for attendance details, excuses and warnings. The code text field links the two input paths. A
 * scan only writes into that field, and the submit button reads it back and sends it. Scanner
 * results come back through onActivityResult, matched by the request code field. Async replies
 * from the attendance and ad managers check that the fragment still has a context before touching
 * the UI.
 */
package com.valnoren.fastattendance.student.attendance

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.blikoon.qrcodescanner.QrCodeActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.valnoren.fastattendance.MainActivity
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AdManager
import com.valnoren.fastattendance.managers.student.StudentAttendanceManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.courses.StudentCoursesFragment
import com.valnoren.fastattendance.student.excuse.StudentCourseExcusesFragment
import com.valnoren.fastattendance.student.warning.StudentWarningsFragment

import io.paperdb.Paper
import io.swagger.client.model.SpecialAdViewModel

class StudentAttendanceMenuFragment : BaseFragment() {

    /**
     * Tags the scanner launch so onActivityResult can tell this result apart from any other
     * activity result the fragment receives.
     */
    private val REQUEST_CODE_QR_SCAN = 101


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_attendance_menu, inflater, container, savedInstanceState)
    }

    /**
     * Every lookup here uses requireView, so this must run only after the root view has been
     * inflated.
     */
    override fun setUpUI() {
        loadAd()

        requireView().findViewById<ImageView?>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragmentNavigation?.popFragment()
            }
        })

        requireView().findViewById<Button?>(R.id.qrCodeScanButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The stored camera flag defaults to false, so when nothing has been saved yet the
                // tap calls MainActivity.check instead of opening the scanner. The scanner opens
                // only on a later tap, once the flag reads true.
                if (!Paper.book("setteings").read("isCameraAllowed", false)) {
                    (activity as MainActivity).check()
                    return
                }
                val intent = Intent(context, QrCodeActivity::class.java)
                // The scanned text comes back to onActivityResult under request code 101.
                startActivityForResult(intent, REQUEST_CODE_QR_SCAN)
            }
        })

        requireView().findViewById<Button>(R.id.submitButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val codeEditText = requireView().findViewById<EditText?>(R.id.attendanceCodeEditText)
                val code = codeEditText?.text?.toString()
                // A missing field or blank text shows an error and sends nothing.
                if (code == null || code.isEmpty()) {
                    return showProgressHudErrorWithStatus(getString(R.string.codeEmpty))
                }
                showProgressHudWithStatus(getString(R.string.sending))
                // context is non-null here because the click comes from a live view. A null error
                // in the callback means the code was accepted; any other value is shown as the
                // message.
                StudentAttendanceManager.getInstance(context!!.applicationContext).signAttendance(code) { error: String? ->
                    dismissProgressHud()
                    // The screen may be gone by the time the answer comes.
                    if (context == null) return@signAttendance
                    if (error == null) {
                        showProgressHudSuccessWithStatus(getString(R.string.markedAttendance))
                    } else {
                        showProgressHudErrorWithStatus(error)
                    }
                }
            }
        })

        requireView().findViewById<Button>(R.id.viewAttendanceButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = StudentCoursesFragment()
                fragment.isCourseSelectionOnly = true
                // The course list opens in selection-only mode. Picking a course pushes a detail
                // screen for that course on top of the list.
                fragment.courseSelectedHandler = {
                    val detailFragment = StudentAttendanceDetailFragment()
                    detailFragment.course = it
                    fragmentNavigation?.pushFragment(detailFragment)
                }
                fragmentNavigation?.pushFragment(fragment)
            }
        })

        requireView().findViewById<Button>(R.id.excuseButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = StudentCoursesFragment()
                fragment.isCourseSelectionOnly = true
                // This uses the same selection-only course list as the attendance button, but the
                // chosen course leads to the excuses screen instead.
                fragment.courseSelectedHandler = {
                    val excusesFragment = StudentCourseExcusesFragment()
                    excusesFragment.course = it
                    fragmentNavigation?.pushFragment(excusesFragment)
                }
                fragmentNavigation?.pushFragment(fragment)
            }
        })

        requireView().findViewById<Button>(R.id.warningsButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = StudentWarningsFragment()
                fragmentNavigation?.pushFragment(fragment)
            }
        })


    }

    /**
     * Non-OK results are handled first, whatever the request code. A cancel with no data returns
     * silently, and only a decoding-error extra produces the alert.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d("NIO", "COULD NOT GET A GOOD RESULT.")
            if (data == null)
                return
            //Getting the decoding error, if any
            var result = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image")
            if (result != null) {
                var alertDialog = AlertDialog.Builder(context!!).create();
                alertDialog.setTitle("Scan Error");
                alertDialog.setMessage("QR Code could not be scanned");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                alertDialog.show()
            }
            return
        }

        // On success, the scanned string is only placed in the code field and is not submitted.
        // The user still has to tap submit.
        if (requestCode == REQUEST_CODE_QR_SCAN) {
            if (data == null)
                return
            //Getting the passed result
            val result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult")
            val codeEditText = requireView().findViewById<EditText?>(R.id.attendanceCodeEditText)
            codeEditText?.setText(result)

        }
    }



    //Managing Ads
    fun loadAd() {
        // The image stays hidden until an ad arrives. A failed request or null data leaves the
        // slot invisible.
        requireView().findViewById<SimpleDraweeView>(R.id.adImageView).visibility = View.INVISIBLE
        // The placement key selects which ad is fetched. The error string is ignored, and only the
        // returned model decides whether anything is shown.
        AdManager.getInstance(context!!.applicationContext).getSpecialAd("attendancepage") { data: SpecialAdViewModel?, _: String? ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@getSpecialAd
            data?.apply {
                // The view is looked up again inside the callback, because the reply may arrive
                // after the layout has changed.
                rootView!!.findViewById<SimpleDraweeView?>(R.id.adImageView)?.visibility = View.VISIBLE
                rootView!!.findViewById<SimpleDraweeView?>(R.id.adImageView)?.setImageURI(mediaUrl)
            }
        }
    }
}
