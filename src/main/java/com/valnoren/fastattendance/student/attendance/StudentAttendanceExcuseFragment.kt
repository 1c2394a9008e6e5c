/*
 * Lets a student see or send an excuse for the single attendance entry held in attendanceLine.
 * setUpUI shows the entry's date and wires the back, choose-image and submit buttons, then calls
 * loadData. loadData asks StudentExcuseManager for an existing excuse by the entry's id and
 * switches the screen between showing that excuse's state and showing the submission form. A
 * gallery pick comes back through onActivityResult to onPhotosReturned, which keeps the chosen
 * file in imageFile for the next submit. attendanceLine must be set before setUpUI runs, or id 0
 * is used for both the lookup and the submission.
 */
package com.valnoren.fastattendance.student.attendance

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.student.StudentExcuseManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.StudentAttendanceLine
import io.swagger.client.model.StudentExecuseViewModel

import java.io.File

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class StudentAttendanceExcuseFragment : BaseFragment() {
    /**
     * Stays null until an image is picked, and submit passes it as it is, so an excuse can be sent
     * with no image.
     */
    var imageFile:File?=null
    var attendanceLine:StudentAttendanceLine? = null
    var excuse:StudentExecuseViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflateRootView(R.layout.fragment_student_attendance_excuse, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        val textView = view?.findViewById<TextView>(R.id.attendanceDateTextView)
        textView?.text = attendanceLine?.attendaceDate?.toString("yyyy-MM-dd")

        view?.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }
        view?.findViewById<Button>(R.id.chooseImageButton)?.setOnClickListener {
            // Request code 0 is passed here, and the result returns through onActivityResult,
            // where EasyImage.handleActivityResult routes it to the callbacks below.
            EasyImage.openGallery(this, 0);
        }
        view?.findViewById<Button>(R.id.submitButton)?.setOnClickListener {
            showProgressHudWithStatus(getString(R.string.sending))
            // The message falls back to an empty string if the field is missing. The callback's
            // argument is an error text, and null means the excuse was sent.
            StudentExcuseManager.getInstance(context!!.applicationContext).sendExcuse(imageFile, view?.findViewById<EditText>(R.id.excuseMessageEditText)?.text?.toString() ?: "", attendanceLine?.id ?: 0){
                dismissProgressHud()
                if(it==null){
                    showProgressHudSuccessWithStatus(getString(R.string.sent))
                    fragmentNavigation?.popFragment()
                }else{
                    // On error the form stays open with the chosen image and message kept, so the
                    // user can submit again.
                    showProgressHudErrorWithStatus(it)
                }
            }
        }

        loadData()
    }

    fun loadData(){

        // The excuse is stored even when an error comes back, in which case it may be null.
        StudentExcuseManager.getInstance(context!!.applicationContext).getExcuse(attendanceLine?.id ?: 0){ excuse, error ->
            this.excuse = excuse
            // An excuse already exists: show its state and hide the submission form
            if(error==null){
                view?.findViewById<TextView>(R.id.excuseHintTextView)?.text = getString(R.string.stateOfExcuse)
                view?.findViewById<TextView>(R.id.excuseStateTextView)?.text = this.excuse?.sate?.toString()
                view?.findViewById<ImageView>(R.id.imageView)?.visibility = View.GONE
                view?.findViewById<Button>(R.id.chooseImageButton)?.visibility = View.GONE
                view?.findViewById<Button>(R.id.submitButton)?.visibility = View.GONE
                view?.findViewById<EditText>(R.id.excuseMessageEditText)?.visibility = View.GONE
            }else{
                // A failed lookup is treated as no excuse yet: only the state label is hidden, and
                // the submission form stays visible.
                view?.findViewById<TextView>(R.id.excuseStateTextView)?.visibility = View.GONE
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), object : DefaultCallback() {
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                e!!.printStackTrace();
            }

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                onPhotosReturned(imageFiles);

            }

            override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                //Cancel handling, you might wanna remove taken photo if it was canceled
                if (source == EasyImage.ImageSource.CAMERA) {
                    val photoFile = EasyImage.lastlyTakenButCanceledPhoto(activity!!)
                    photoFile?.delete()
                }
            }
        })
    }


    private fun onPhotosReturned(returnedPhotos: List<File>) {

        // Only the first returned file is kept. An empty list resets imageFile to null but leaves
        // any earlier preview on screen.
        imageFile = returnedPhotos.firstOrNull()

        imageFile?.let {
            view?.findViewById<ImageView>(R.id.imageView)?.setImageURI(Uri.fromFile(it))
        }

    }
}
