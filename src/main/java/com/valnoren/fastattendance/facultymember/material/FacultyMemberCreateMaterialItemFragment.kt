/*
 * Lets a faculty member add a file item to a course's material, taking it either from device
 * storage or from the GoUni Drive list, and then uploads it while a progress bar fills. setUpUI
 * wires the choose and upload buttons, and the choice dialog sends control to openFilePicker or
 * openGoUniDrive. Each of those stores its pick in file or userDriveItem and clears the other, so
 * at most one source is set at a time. upload reads those fields, the title text and course,
 * builds the input model and hands it to CourseMaterialManager. The manager's progress callback
 * drives the bar, and its completion callback either leaves the screen or shows the error.
 */
package com.valnoren.fastattendance.facultymember.material

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.angads25.filepicker.model.DialogConfigs
import com.github.angads25.filepicker.model.DialogProperties
import com.github.angads25.filepicker.view.FilePickerDialog
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.CourseMaterialManager
import com.valnoren.fastattendance.managers.GoUniDriveManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.SelectionFragment

import io.swagger.client.model.CourseMaterialItemInputModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.UserDriveItemOutputModel

import java.io.File

class FacultyMemberCreateMaterialItemFragment : BaseFragment()
{
    /**
     * Built in setUpUI; shown by openFilePicker, and again by onRequestPermissionsResult once read
     * permission is granted.
     */
    var dialog: FilePickerDialog? = null
    /**
     * The chosen local file; set only when the picked path exists, and reset to null when a drive
     * item is chosen.
     */
    var file: File? = null
    var userDriveItem: UserDriveItemOutputModel? = null

    var course : FacultyMemberCourseViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflateRootView(R.layout.fragment_faculty_member_create_material_item, inflater, container, savedInstanceState)
    }

    override fun setUpUI()
    {
        // The callback is empty; openGoUniDrive later reads this manager's userDrive items to fill
        // the selection list.
        GoUniDriveManager.getInstance(context!!.applicationContext).loadMyDrive {  }


        // The bar stays hidden until an upload actually starts.
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        // The picker allows a single file, and /mnt serves as its start, offset and error folder.
        val properties = DialogProperties()
        properties.selection_mode = DialogConfigs.SINGLE_MODE
        properties.selection_type = DialogConfigs.FILE_SELECT
        properties.root = File("/mnt")
        properties.error_dir = File("/mnt")
        properties.offset = File("/mnt")
        properties.extensions = null
        dialog = FilePickerDialog(activity, properties)
        dialog?.setTitle(getString(R.string.chooseFile))

        val chooseFileButton = view!!.findViewById<Button>(R.id.chooseFileButton)
        chooseFileButton?.setOnClickListener {
            // 0: local files, 1: GoUni Drive, 2: cancel
            val items: Array<CharSequence> = arrayOf(
                resources.getString(R.string.localFiles),
                resources.getString(R.string.goUniDrive),
                resources.getString(R.string.cancel))

            val choice: AlertDialog.Builder = AlertDialog.Builder(this.activity!!)
            choice.setTitle(getString(R.string.chooseFile))
            // option is the index of the tapped row, in the order of items above; cancel (2)
            // matches neither branch, so the dialog just closes.
            choice.setItems(items, { _, option ->
                if (option == 0)
                {
                    openFilePicker()
                }

                else if (option == 1)
                {
                    openGoUniDrive()
                }
            })
            choice.show()
        }

        val uploadButton = view!!.findViewById<Button>(R.id.uploadButton)
        uploadButton?.setOnClickListener {
            upload()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray)
    {
        // Only the picker's own permission request is handled here; other request codes are
        // ignored.
        if (requestCode == FilePickerDialog.EXTERNAL_READ_PERMISSION_GRANT)
        {
            // An empty grantResults is treated the same as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                dialog?.show()
            }
            else
            {
                Toast.makeText(
                    activity,
                    "Permission is Required for getting list of files",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }
    }

    /**
     * Needs at least one source and a non-empty title. A local file supplies its extension, so
     * notes.pdf gives pdf, while a drive pick keeps unk.
     */
    fun upload()
    {
        if (file == null && userDriveItem == null)
        {
            showProgressHudErrorWithStatus(getString(R.string.noFileSelected))
            return
        }

        var extension: String? = file?.extension

        val model = CourseMaterialItemInputModel()
        model.title = view!!.findViewById<EditText>(R.id.materialItemTitleEditText)?.text?.toString()
        model.courseId = course?.id
        model.type = CourseMaterialItemInputModel.TypeEnum.FILE
        // Stays unk unless a local file supplies an extension below.
        model.extension = "unk"

        model.userDriveItemId = userDriveItem?.id

        if (extension != null) {
            model.extension = extension!!
        }

        // The title is rejected before any progress is shown or anything is sent.
        if (model.title?.length == 0)
        {
            showProgressHudErrorWithStatus(getString(R.string.titleIsEmpty))
            return
        }

        showProgressHudWithStatus(getString(R.string.pleaseWait))
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        // Both the file and the model go to the manager; for a drive pick the file is null and the
        // model carries userDriveItemId instead.
        CourseMaterialManager.getInstance(context!!.applicationContext).addMaterialItem(file,
            model,
            { uploadedBytes, totalBytes, _ ->
                // The screen may be gone by the time the answer comes.
                if (context == null) return@addMaterialItem
                // The percent is truncated to a whole number: 512 of 2048 bytes gives 25, and 1000
                // of 3000 gives 33.
                rootView!!.findViewById<ProgressBar>(R.id.progressBar)?.setProgress((uploadedBytes * 100 / totalBytes).toInt())
            },
            { errorMessage: String? ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@addMaterialItem

                // A null message means success, which pops back to the previous screen; any text
                // is shown as the error and the form stays open for another try.
                if (errorMessage == null)
                {
                    showProgressHudSuccessWithStatus(getString(R.string.uploaded))
                    fragmentNavigation?.popFragment()
                }

                else
                {
                    showProgressHudErrorWithStatus(errorMessage)
                }
            })
    }

    /**
     * The listener is set again before each show, so a pick always updates this fragment's fields.
     */
    fun openFilePicker()
    {
        dialog?.setDialogSelectionListener {
            // Only the first selected path is used, as the picker is in single mode; a path that
            // does not exist keeps the earlier choice and shows a toast.
            val selectedFile = File(it.firstOrNull())
            if (selectedFile.exists()) {
                file = selectedFile
                view!!.findViewById<Button>(R.id.chooseFileButton)?.text =
                    file?.name

                userDriveItem = null
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.noFileSelected),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

        dialog?.show()
    }

    /**
     * Pushes a list of the drive items the manager holds. The chosen item replaces any local file
     * and is written on the button in the same form as its row, then the list screen is popped.
     */
    fun openGoUniDrive()
    {
        val button = view!!.findViewById<Button>(R.id.chooseFileButton)
        var selectionFragment = SelectionFragment<UserDriveItemOutputModel>()
        // Reads whatever the manager holds at this moment, and is null when userDrive is null.
        selectionFragment.data = GoUniDriveManager.getInstance(context!!.applicationContext).userDrive?.items
        // The extension goes in brackets before the name, e.g. (pdf) Week1, with unk and NoName
        // standing in for missing values.
        selectionFragment.display = {
            "(${it.extention ?: "unk"}) ${it.name ?: "NoName"}"
        }

        selectionFragment.selectionHandler = {
            userDriveItem = it
            file = null

            button?.text = "(${it.extention ?: "unk"}) ${it.name ?: "NoName"}"
            
            fragmentNavigation?.popFragment()
        }

        fragmentNavigation?.pushFragment(selectionFragment)
    }
}
