/*
 * Runs a screen where a faculty member builds a poll from a description, two to four option texts,
 * chosen courses and gallery images, then submits it. numberOfOptions decides which option fields
 * are visible and which ones getOptions reads. selectedCourses and selectedImageFiles are the
 * lists handed to the two horizontal RecyclerView adapters and sent with the request. setUpUI
 * wires the buttons and adapters, and picked images come back through onActivityResult. createPoll
 * checks the description, then the courses, then the options, and only then calls
 * FacultyMemberPollManager.createPoll, which pops the screen on success or shows the error.
 */
package com.valnoren.fastattendance.facultymember.poll

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.poll.adapters.FacultyMemberPollCoursesRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.poll.adapters.FacultyMemberPollImagesRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberPollManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.CreateBulkPollInputModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.PollOptionInputModel

import java.io.File
import java.util.ArrayList

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * Holds the poll draft in its fields. Nothing is sent until createPoll passes all of its checks.
 */
class FacultyMemberCreatePollFragment : BaseFragment() {

    /**
     * Count of option fields in use, from 2 to 4. It starts at 2 for option1 and option2, only
     * addOption and deleteOption change it, and getOptions reads exactly this many fields.
     */
    var numberOfOptions = 2

    var coursesAdapter: FacultyMemberPollCoursesRecyclerViewAdapter? = null
    var imagesAdapter: FacultyMemberPollImagesRecyclerViewAdapter? = null

    /**
     * Images picked across any number of gallery visits. It only grows through onPhotosReturned
     * and is passed to the manager as is when the poll is created.
     */
    var selectedImageFiles: ArrayList<File> = arrayListOf()
    /**
     * Courses confirmed in the selection dialog. createPoll turns these into the course ids of the
     * request and rejects the poll when the list is empty.
     */
    var selectedCourses: ArrayList<FacultyMemberCourseViewModel> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_create_poll, inflater, container, savedInstanceState)
    }

    /**
     * Wires every control on the screen. Each lookup uses view?, so a call made while the fragment
     * has no view does nothing.
     */
    override fun setUpUI() {
        // Back
        view?.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener { fragmentNavigation?.popFragment() }
        // Add
        view?.findViewById<ImageButton>(R.id.addButton)?.setOnClickListener { addOption() }
        // Remove
        view?.findViewById<ImageButton>(R.id.removeButton)?.setOnClickListener { deleteOption() }
        // Create
        view?.findViewById<Button>(R.id.createButton)?.setOnClickListener { createPoll() }
        // Courses and images adapters
        imagesAdapter = FacultyMemberPollImagesRecyclerViewAdapter(selectedImageFiles)
        // The adapters get the fragment's own list instances, which are the same lists later
        // passed to setNewData.
        coursesAdapter = FacultyMemberPollCoursesRecyclerViewAdapter(selectedCourses)
        // Remove image or course on tap
        imagesAdapter?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                position: Int
            ) {
                // A child click inside an image cell removes the item at the tapped position from
                // the adapter's data.
                imagesAdapter?.remove(position)
            }
        })
        coursesAdapter?.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                position: Int
            ) {
                // Same removal for course cells: tapping a chosen course drops it from the
                // adapter's data.
                coursesAdapter?.remove(position)
            }
        })
        // Choose course
        view?.findViewById<Button>(R.id.chooseCoursesButton)?.setOnClickListener { showCourseSelectionDialog() }
        // Choose image
        view?.findViewById<Button>(R.id.chooseImagesButton)?.setOnClickListener {
            // Opens the gallery with type 0. The chosen files arrive later in onActivityResult,
            // not here.
            EasyImage.openGallery(this, 0)
        }
        // Apply adapters to recyclerviews
        view?.findViewById<RecyclerView>(R.id.coursesRecyclerView)?.apply {
            adapter = coursesAdapter
        }
        view?.findViewById<RecyclerView>(R.id.imagesRecyclerView)?.apply {
            adapter = imagesAdapter
        }
        // Both lists scroll horizontally, so chosen courses and images sit in a single row each.
        view?.findViewById<RecyclerView>(R.id.coursesRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@FacultyMemberCreatePollFragment.context, LinearLayoutManager.HORIZONTAL, false)
        }
        view?.findViewById<RecyclerView>(R.id.imagesRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@FacultyMemberCreatePollFragment.context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    /**
     * Each call shows one more field: 2 becomes 3 and shows option3, and 3 becomes 4 and shows
     * option4. At 4 nothing changes, but the buttons are still refreshed.
     */
    fun addOption() {
        if (numberOfOptions == 2) {
            ++numberOfOptions
            view?.findViewById<EditText>(R.id.option3)?.visibility = View.VISIBLE
        } else if (numberOfOptions == 3) {
            ++numberOfOptions
            view?.findViewById<EditText>(R.id.option4)?.visibility = View.VISIBLE
        }
        updateButtonState()
    }

    /**
     * Reverse of addOption: 4 becomes 3 and hides option4, and 3 becomes 2 and hides option3. A
     * hidden field keeps its text, but getOptions no longer reads it.
     */
    fun deleteOption() {
        if (numberOfOptions == 4) {
            --numberOfOptions
            view?.findViewById<EditText>(R.id.option4)?.visibility = View.GONE
        } else if (numberOfOptions == 3) {
            --numberOfOptions
            view?.findViewById<EditText>(R.id.option3)?.visibility = View.GONE
        }
        updateButtonState()
    }

    private fun updateButtonState() {
        // Add is enabled at 2 or 3 and remove at 3 or 4. For example, at 4 add is disabled and
        // remove is enabled, so the count cannot leave 2..4 through the UI.
        view?.findViewById<ImageButton>(R.id.addButton)?.isEnabled = numberOfOptions < 4 && numberOfOptions >= 2
        view?.findViewById<ImageButton>(R.id.removeButton)?.isEnabled = numberOfOptions > 2 && numberOfOptions <= 4
    }

    /**
     * Shows a multi-choice list of course titles. The dialog index maps to the same position in
     * the manager's course list, because the titles are mapped from that list in order.
     */
    fun showCourseSelectionDialog() {
        val coursesToChooseFrom = FacultyMemberCourseManager.getInstance(context!!.applicationContext).courses
        val coursesNameArray = coursesToChooseFrom?.map { it.title }?.toTypedArray()
        val courses = FacultyMemberCourseManager.getInstance(context!!.applicationContext).courses
        // This local list shadows the field and starts empty with nothing pre-checked. Pressing Ok
        // replaces the whole earlier selection, while Cancel leaves it untouched.
        val selectedCourses: ArrayList<FacultyMemberCourseViewModel> = ArrayList()
        val dialogBuilder = context?.let { AlertDialog.Builder(it) }
        dialogBuilder?.setTitle(getString(R.string.selectCourses))
            ?.setMultiChoiceItems(
                coursesNameArray, null,
                DialogInterface.OnMultiChoiceClickListener { dialogInterface: DialogInterface, index: Int, isChecked: Boolean ->
                    val course: FacultyMemberCourseViewModel? = courses?.get(index) // Get selected course
                    // Checking adds the course at that index, and unchecking removes it, so
                    // toggling an item twice leaves it out.
                    if (isChecked) {
                        selectedCourses.add(course!!) // Add selected course
                    } else {
                        if (course != null) {
                            selectedCourses.remove(course) // Remove selected course
                        }
                    }
                }
            )
            ?.setPositiveButton(
                "Ok",
                DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                    this.selectedCourses?.clear()
                    // Clearing and refilling the field keeps the same list instance that the
                    // adapter and createPoll use.
                    this.selectedCourses?.addAll(selectedCourses)
                    this.coursesAdapter?.setNewData(this.selectedCourses)
                })
            ?.setNegativeButton("Cancel", null)
        val dialog = dialogBuilder?.create()
        dialog?.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EasyImage checks the request and result codes and routes the outcome to one of the three
        // callbacks below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                e!!.printStackTrace()
            }

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                onPhotosReturned(imageFiles)
            }

            override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                // Delete the photo taken with the camera if picking was canceled
                if (source == EasyImage.ImageSource.CAMERA) {
                    // A photo file may already exist when a camera capture is cancelled, so it is
                    // deleted. Gallery cancels leave nothing to delete.
                    val photoFile = EasyImage.lastlyTakenButCanceledPhoto(activity!!)
                    photoFile?.delete()
                }
            }
        })
    }

    private fun onPhotosReturned(returnedPhotos: List<File>) {
        // Appends rather than replaces, so repeated picks add up and the same file picked twice
        // appears twice.
        selectedImageFiles?.addAll(returnedPhotos)
        imagesAdapter?.setNewData(selectedImageFiles)
    }

    /**
     * Order matters: the description is checked, then the courses, then the options. Each failure
     * shows one error and stops before any request is made.
     */
    fun createPoll() {
        // Create input using view elements
        val input = CreateBulkPollInputModel()
        // Both switch values stay null if the view is gone, because the view? chain yields null.
        input.allwaysShowResults = view?.findViewById<Switch>(R.id.showPollResultsSwitch)?.isChecked
        input.isOpen = view?.findViewById<Switch>(R.id.pollSwitch)?.isChecked // True if open
        input.description = view?.findViewById<EditText>(R.id.descriptionEditText)?.text?.toString()
        // Course ids are collected before validation, in the order the courses were confirmed.
        val courseIds: MutableList<Long?> = mutableListOf()
        for (course in this.selectedCourses) {
            courseIds.add(course.id)
        }
        input.setCourseIds(courseIds)
        // Broadcast message is empty
        if (input.description.isNullOrEmpty()) {
            val message = getString(R.string.broadcastMessageIsEmpty)
            showProgressHudErrorWithStatus(message)
            return
        }
        // Please select courses
        else if (this.selectedCourses.size <= 0) {
            val message = getString(R.string.pleaseSelectCourses)
            showProgressHudErrorWithStatus(message)
            return
        }
        // Set options
        val options = getOptions() ?: return
        input.setOptions(options)

        // Create the poll
        showProgressHudWithStatus(getString(R.string.creating))
        // The request carries both selectedImageFiles and the input, and the manager gets the
        // application context from activity.
        FacultyMemberPollManager.getInstance(activity!!.applicationContext).createPoll(selectedImageFiles, input) { error ->
            dismissProgressHud()
            if (error == null) {
                fragmentNavigation?.popFragment()
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    /**
     * Reads fields option1 up to option numberOfOptions in order and fails on the first empty one.
     * For example, with 3 options and texts "Yes", "", "No", option1 is added, option2 fails, one
     * error shows and null is returned.
     */
    fun getOptions(): List<PollOptionInputModel>? {
        val options = arrayListOf<PollOptionInputModel>()

        // Disallow empty options
        if (numberOfOptions == 2) {
            if (view?.findViewById<EditText>(R.id.option1)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option1 = PollOptionInputModel()
            option1.text = view?.findViewById<EditText>(R.id.option1)?.text?.toString()
            options.add(option1)
            if (view?.findViewById<EditText>(R.id.option2)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option2 = PollOptionInputModel()
            option2.text = view?.findViewById<EditText>(R.id.option2)?.text?.toString()
            options.add(option2)
        } else if (numberOfOptions == 3) {
            if (view?.findViewById<EditText>(R.id.option1)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option1 = PollOptionInputModel()
            option1.text = view?.findViewById<EditText>(R.id.option1)?.text?.toString()
            options.add(option1)
            if (view?.findViewById<EditText>(R.id.option2)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option2 = PollOptionInputModel()
            option2.text = view?.findViewById<EditText>(R.id.option2)?.text?.toString()
            options.add(option2)
            if (view?.findViewById<EditText>(R.id.option3)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option3 = PollOptionInputModel()
            option3.text = view?.findViewById<EditText>(R.id.option3)?.text?.toString()
            options.add(option3)
        } else if (numberOfOptions == 4) {
            if (view?.findViewById<EditText>(R.id.option1)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option1 = PollOptionInputModel()
            option1.text = view?.findViewById<EditText>(R.id.option1)?.text?.toString()
            options.add(option1)
            if (view?.findViewById<EditText>(R.id.option2)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option2 = PollOptionInputModel()
            option2.text = view?.findViewById<EditText>(R.id.option2)?.text?.toString()
            options.add(option2)
            if (view?.findViewById<EditText>(R.id.option3)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option3 = PollOptionInputModel()
            option3.text = view?.findViewById<EditText>(R.id.option3)?.text?.toString()
            options.add(option3)
            // Only in the 4-option case is option4 read, so text left in a hidden option4 never
            // reaches the request.
            if (view?.findViewById<EditText>(R.id.option4)?.text.isNullOrEmpty()) {
                val message = getString(R.string.optionTextEmpty)
                showProgressHudErrorWithStatus(message)
                return null
            }
            val option4 = PollOptionInputModel()
            option4.text = view?.findViewById<EditText>(R.id.option4)?.text?.toString()
            options.add(option4)
        }

        // The list holds one PollOptionInputModel per visible field, in field order.
        return options
    }
}
