/*
 * Lets a faculty member write a broadcast with a title and body, attach courses and gallery
 * images, and send it through BroadcastManager. The chosen courses and images sit in two lists
 * that are also shown by horizontal RecyclerView adapters. The course dialog and the image picker
 * replace those lists, and sendBroadcast reads them. The adapters only exist after setUpUI has
 * run; before that, every call made through them is skipped by the null-safe calls. Sending checks
 * that there is a body and at least one course, then shows a progress HUD and reports success or
 * the error string from the callback.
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
import com.valnoren.fastattendance.managers.BroadcastManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.SendBulkBroadcastMessageModel

import java.io.File

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class FacultyMemberSendBroadcastFragment: BaseFragment() {
    var imagesAdapter: FacultyMemberBroadcastImagesRecyclerViewAdapter? = null
    var coursesAdapter: FacultyMemberBroadcastCoursesRecyclerViewAdapter? = null

    /**
     * Set as the images adapter's data in setUpUI, and swapped for a new list in onPhotosReturned,
     * which also hands the new list to the adapter.
     */
    var selectedImageFiles = ArrayList<File>()
    var selectedCourses = ArrayList<FacultyMemberCourseViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(R.layout.fragment_faculty_member_send_broadcast, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        imagesAdapter = FacultyMemberBroadcastImagesRecyclerViewAdapter(selectedImageFiles)
        coursesAdapter = FacultyMemberBroadcastCoursesRecyclerViewAdapter(selectedCourses)

        // Tapping a child view inside an image item removes the image at that position; the course
        // list below works the same way.
        imagesAdapter?.setOnItemChildClickListener { adapter, view, position ->
            imagesAdapter?.remove(position)
        }

        coursesAdapter?.setOnItemChildClickListener { adapter, view, position ->
            coursesAdapter?.remove(position)
        }

        requireView().findViewById<Button>(R.id.chooseCoursesButton)?.setOnClickListener {
            showCourseSelectionDialog()
        }

        requireView().findViewById<Button>(R.id.chooseImagesButton)?.setOnClickListener {
            EasyImage.openGallery(this,0)
        }

        requireView().findViewById<Button>(R.id.sendButton)?.setOnClickListener {
            sendBroadcast()
        }

        requireView().findViewById<RecyclerView>(R.id.coursesRecyclerView)?.adapter = coursesAdapter
        requireView().findViewById<RecyclerView>(R.id.imagesRecyclerView)?.adapter = imagesAdapter

        requireView().findViewById<RecyclerView>(R.id.coursesRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.imagesRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    fun showCourseSelectionDialog() {
        val courses =
            FacultyMemberCourseManager.getInstance(requireContext().applicationContext).courses

        val titles = courses?.map { it.title }?.toTypedArray()

        // Starts empty on every opening, and the dialog shows no boxes ticked, so pressing Ok
        // replaces the earlier selection instead of adding to it. For example, with A already
        // chosen, reopening the dialog and ticking only B gives [B].
        val selected = ArrayList<FacultyMemberCourseViewModel>()
        AlertDialog.Builder(requireContext())
            .apply {
                setTitle(getString(R.string.selectCourses))
                    .setMultiChoiceItems(titles, null) { _, which, isChecked ->
                        val course = courses?.get(which)
                        // The index which refers to the same courses list that titles was built
                        // from, so each position matches its course.
                        if (isChecked)
                            selected.add(course!!)
                        else
                            selected.remove(course)

                    }
                    .setPositiveButton("Ok") { dialog, which ->
                        selectedCourses.clear()
                        selectedCourses.addAll(selected)
                        // Cancel leaves selectedCourses and the adapter unchanged, because only
                        // this handler copies selected into them.
                        coursesAdapter?.setNewData(selectedCourses)
                    }
                    .setNegativeButton("Cancel", null)
                create().show()
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // EasyImage reads the picker result and sends it to one of the three callbacks below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                e!!.printStackTrace()
            }

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                onPhotosReturned(imageFiles)
            }

            override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                // Only a cancelled camera capture can leave a photo file behind, so that file is
                // deleted here.
                if (source == EasyImage.ImageSource.CAMERA) {
                    val photoFile = EasyImage.lastlyTakenButCanceledPhoto(requireActivity())
                    photoFile?.delete()
                }
            }
        })
    }

    private fun onPhotosReturned(returnedPhotos: List<File>) {
        // Replaces the list rather than adding to it, so picking again drops the images chosen
        // before.
        selectedImageFiles = ArrayList(returnedPhotos)
        imagesAdapter?.setNewData(selectedImageFiles)
    }

    fun sendBroadcast() {
        val model = SendBulkBroadcastMessageModel()
        model.content = requireView().findViewById<EditText>(R.id.broadcastMessageEditText)?.text?.toString()
        // Course ids come from the current selection at the moment of sending.
        model.courseIds = selectedCourses.map { it.id }
        model.title = requireView().findViewById<EditText>(R.id.broadcastTitleEditText)?.text?.toString()

        // Only the body is required; an empty or missing title still gets through.
        if (model.content.isNullOrEmpty()) {
            showProgressHudErrorWithStatus(getString(R.string.broadcastMessageIsEmpty))
            return
        }

        // An empty course list stops the send before any request is made.
        if (selectedCourses.size <= 0) {
            showProgressHudErrorWithStatus(getString(R.string.pleaseSelectCourses))
            return
        }

        showProgressHudWithStatus(getString(R.string.sending))

        // The callback gets a null error on success; any other value is shown to the user as it
        // is.
        BroadcastManager.getInstance(requireContext().applicationContext).sendBulkBroadcast(selectedImageFiles,
            model) { error: String? ->
            dismissProgressHud()

            if (error == null) {
                showProgressHudSuccessWithStatus(getString(R.string.sent))
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }
}
