/*
 * Lets a faculty member resend an earlier broadcast, with its title, text and remaining old image
 * URLs prefilled from oldMessage, plus newly picked gallery images and a fresh course choice.
 * setUpUI builds three adapters shown in horizontal lists, with a tap on a row child removing that
 * row. The course dialog and the image picker replace the current selections. sendBroadcast then
 * reads the text fields, the chosen courses, the new files and the old URLs still in
 * oldImagesAdapter, and passes them to BroadcastManager.resendBroadcast. oldMessage must be
 * assigned before setUpUI runs, because its values are copied in only there.
 */
package com.valnoren.fastattendance.facultymember.communication.broadcast

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.communication.broadcast.adapters.FacultyMemberBroadcastCoursesRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.communication.broadcast.adapters.FacultyMemberBroadcastImagesRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.communication.broadcast.adapters.FacultyMemberBroadcastOldImagesRecyclerViewAdapter
import com.valnoren.fastattendance.managers.BroadcastManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.BroadcastMessageViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.SendBulkBroadcastMessageModel

import java.io.File

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class FacultyMemberResendBroadcastFragment : BaseFragment() {

    /**
     * Read only in setUpUI. If it is null, both text fields get null text and the old-image list
     * starts empty.
     */
    var oldMessage : BroadcastMessageViewModel? = null
    /**
     * Its data, not oldMessage.mediaUrls, is what sendBroadcast resends, so removing an old image
     * here drops that URL from the resend.
     */
    var oldImagesAdapter: FacultyMemberBroadcastOldImagesRecyclerViewAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflateRootView(R.layout.fragment_faculty_member_resend_broadcast, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        view!!.findViewById<EditText>(R.id.broadcastTitleEditText)?.setText(oldMessage?.title)
        view!!.findViewById<EditText>(R.id.broadcastMessageEditText).setText(oldMessage?.message)

        // The empty-list fallback covers both a null oldMessage and a null mediaUrls.
        oldImagesAdapter = FacultyMemberBroadcastOldImagesRecyclerViewAdapter(oldMessage?.mediaUrls ?: arrayListOf())
        imagesAdapter = FacultyMemberBroadcastImagesRecyclerViewAdapter(selectedImageFiles)
        coursesAdapter = FacultyMemberBroadcastCoursesRecyclerViewAdapter(selectedCourses)

        imagesAdapter?.setOnItemChildClickListener { _, _, position ->
            imagesAdapter?.remove(position)
        }

        coursesAdapter?.setOnItemChildClickListener { _, _, position ->
            coursesAdapter?.remove(position)
        }

        // Each removal changes what sendBroadcast passes as the old image URLs.
        oldImagesAdapter?.setOnItemChildClickListener { _, _, position ->
            oldImagesAdapter?.remove(position)
        }

        view!!.findViewById<Button>(R.id.chooseCoursesButton)?.setOnClickListener {
            showCourseSelectionDialog()
        }

        view!!.findViewById<Button>(R.id.chooseImagesButton)?.setOnClickListener {
            // The picked files come back through onActivityResult. The 0 is returned there as the
            // callback's type argument.
            EasyImage.openGallery(this, 0)
        }

        view!!.findViewById<Button>(R.id.sendButton)?.setOnClickListener {
            sendBroadcast()
        }

        view!!.findViewById<RecyclerView>(R.id.coursesRecyclerView)?.adapter = coursesAdapter
        view!!.findViewById<RecyclerView>(R.id.imagesRecyclerView)?.adapter = imagesAdapter
        view!!.findViewById<RecyclerView>(R.id.oldImagesRecyclerView)?.adapter = oldImagesAdapter

        view!!.findViewById<RecyclerView>(R.id.coursesRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view!!.findViewById<RecyclerView>(R.id.imagesRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view!!.findViewById<RecyclerView>(R.id.oldImagesRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    // COURSES
    var selectedCourses = ArrayList<FacultyMemberCourseViewModel>()
    var coursesAdapter: FacultyMemberBroadcastCoursesRecyclerViewAdapter? = null

    /**
     * The checked array is null, so every time the dialog opens no course is checked, whatever was
     * chosen before. Choices gather in the local selected list and reach selectedCourses only on
     * Ok. Cancel keeps the previous choice. Example: with courses A, B, C, checking A, checking C
     * and then unchecking A leaves [C], and Ok replaces selectedCourses with [C].
     */
    fun showCourseSelectionDialog() {
        val courses = FacultyMemberCourseManager.getInstance(context!!.applicationContext).courses
        val coursesStrings = courses?.map { it.title }?.toTypedArray()
        // The index which points into this list, so it must be in the same order as the list the
        // titles were built from.
        val allCourses = FacultyMemberCourseManager.getInstance(context!!.applicationContext).courses

        val selected = ArrayList<FacultyMemberCourseViewModel>()
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(getString(R.string.selectCourses))
                .setMultiChoiceItems(coursesStrings, null
                ) { _, which, isChecked ->
                    val course = allCourses?.get(which)
                    if(isChecked) {
                        selected.add(course!!)
                    } else {
                        selected.remove(course)
                    }
                }
                .setPositiveButton("Ok") { _, _ ->
                    selectedCourses.clear()
                    selectedCourses.addAll(selected)
                    // Ok replaces the whole previous selection instead of adding to it, so
                    // duplicates from earlier dialogs cannot build up.
                    coursesAdapter?.setNewData(selectedCourses)
                }
                .setNegativeButton("Cancel", null)
        builder.create().show()
    }

    // IMAGES
    var selectedImageFiles = ArrayList<File>()
    var imagesAdapter: FacultyMemberBroadcastImagesRecyclerViewAdapter? = null

    /**
     * EasyImage reads the request and result codes and calls one of the callbacks below. For a
     * cancel or an error, selectedImageFiles is left unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle result of picker
        EasyImage.handleActivityResult(
                requestCode,
                resultCode,
                data,
                activity,
                object : DefaultCallback() {
                    override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                        e!!.printStackTrace()
                    }

                    override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                        onPhotosReturned(imageFiles)
                    }

                    // Only a cancelled camera capture leaves a file behind, so a gallery cancel
                    // does nothing here.
                    override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                        // Remove the camera photo if taking it was canceled
                        if (source == EasyImage.ImageSource.CAMERA) {
                            val photoFile = EasyImage.lastlyTakenButCanceledPhoto(activity!!)
                            photoFile?.delete()
                        }
                    }
                })
    }

    /**
     * Replaces the earlier picks. Picking two images and then three more leaves only the three.
     */
    private fun onPhotosReturned(returnedPhotos: List<File>) {
        selectedImageFiles = ArrayList(returnedPhotos)
        imagesAdapter?.setNewData(selectedImageFiles)
    }

    /**
     * Checks in this order: the message text must be non-empty, then at least one course must be
     * chosen. A failed check shows an error and sends nothing. An empty title is not rejected.
     */
    fun sendBroadcast() {
        val sendBroadcastModel = SendBulkBroadcastMessageModel()

        sendBroadcastModel.content = view!!.findViewById<EditText>(R.id.broadcastMessageEditText)?.text?.toString()
        // Courses are sent by id only, in the order they were checked.
        sendBroadcastModel.courseIds = selectedCourses.map { it.id }
        sendBroadcastModel.title = view!!.findViewById<EditText>(R.id.broadcastTitleEditText)?.text?.toString()

        if(sendBroadcastModel.content.isNullOrEmpty()) {
            showProgressHudErrorWithStatus(getString(R.string.broadcastMessageIsEmpty))
            return
        }

        if(selectedCourses.size <= 0) {
            showProgressHudErrorWithStatus(getString(R.string.pleaseSelectCourses))
            return
        }

        showProgressHudWithStatus(getString(R.string.sending))
        // The callback argument is null on success and an error message otherwise. The progress
        // HUD is dismissed in both cases before the result is shown.
        BroadcastManager.getInstance(context!!.applicationContext).resendBroadcast(oldImagesAdapter?.data, selectedImageFiles, sendBroadcastModel) {
            this.dismissProgressHud()

            if(it == null) {
                showProgressHudSuccessWithStatus(getString(R.string.sent))
            } else {
                showProgressHudErrorWithStatus(it)
            }
        }
    }
}
