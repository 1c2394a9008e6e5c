/*
 * Shows one course to a faculty member and lets them edit it. newInstance stores the course view
 * model, and setUpUI copies its values into the form. Four switches each send their own change to
 * the server as soon as they are toggled. A course-type picker keeps its choice in courseType, and
 * the save buttons send that choice together with every text field. Each update goes through
 * FacultyMemberCourseManager.updateCourse behind a progress HUD, and the callback argument is null
 * on success or an error message on failure.
 */
package com.valnoren.fastattendance.facultymember.courses

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.FileProvider
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.SelectionFragment
import com.stfalcon.frescoimageviewer.ImageViewer
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.UpdateCourseModel
import io.swagger.client.model.UpdateCourseModel.CourseTypeEnum
import net.glxn.qrgen.android.QRCode

class FacultyMemberCourseDetailFragment : BaseFragment() {

    companion object {
        /**
         * The course is assigned straight to a property rather than passed through the fragment's
         * arguments Bundle.
         */
        fun newInstance(course : FacultyMemberCourseViewModel) : FacultyMemberCourseDetailFragment {
            val fragment = FacultyMemberCourseDetailFragment()
            fragment.course = course
            return fragment
        }
    }

    /**
     * Source of every value shown in the form and of the id sent with each update; when it is
     * null, the fields are empty and courseId is sent as null.
     */
    var course : FacultyMemberCourseViewModel? = null
    /**
     * Set in setUpUI from the course and changed by the type picker, but sent only by save; the
     * switch updates never include it.
     */
    var courseType : CourseTypeEnum? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_course_detail, inflater, container, savedInstanceState)
    }

    /**
     * Fields and switch states are filled before any listener is attached, so setting isChecked
     * here does not trigger an update request.
     */
    override fun setUpUI() {
        // Map the course's type onto the update model's enum by name, falling back to OTHER
        courseType = CourseTypeEnum.valueOf(this.course?.courseType?.toString()?.toUpperCase() ?: "OTHER")

        requireView().findViewById<EditText>(R.id.courseTitleEditText).setText(this.course?.title ?: "")
        requireView().findViewById<EditText>(R.id.timingEditText).setText(this.course?.timing ?: "")
        requireView().findViewById<EditText>(R.id.courseDaysEditText).setText(this.course?.days ?: "")
        requireView().findViewById<Button>(R.id.courseTypeButton).setText(this.course?.courseType.toString())
        // Numbers are shown as text and parsed back in save, so text that does not parse is later
        // sent as null.
        requireView().findViewById<EditText>(R.id.lectureTimeEditText).setText(this.course?.lectureTime?.toString() ?: "")
        requireView().findViewById<TextView>(R.id.enrollingCodeTextView).setText(this.course?.enrollingCode ?: "")
        requireView().findViewById<EditText>(R.id.maxNumberOfExcusesEditText).setText(this.course?.maxNumberOfExcuses?.toString() ?: "")
        requireView().findViewById<EditText>(R.id.attendanceMarkEditText).setText(this.course?.attendanceMark?.toString() ?: "")
        requireView().findViewById<EditText>(R.id.absentMarkEditText).setText(this.course?.absentMark?.toString() ?: "")
        requireView().findViewById<EditText>(R.id.courseNotesEditText).setText(this.course?.notes ?: "")

        // A null course or flag leaves the switch off.
        requireView().findViewById<Switch>(R.id.acceptAutomaticallySwitch).isChecked = this.course?.autoAcceptExcuses ?: false
        requireView().findViewById<Switch>(R.id.allowExcusesSwitch).isChecked = this.course?.isExcuseEnabled ?: false
        requireView().findViewById<Switch>(R.id.enablePrivateMessagesSwitch).isChecked = this.course?.enablePrivateMessages ?: false
        requireView().findViewById<Switch>(R.id.isRegistrationOnSwitch).isChecked = this.course?.isRegistrationOpen ?: false

        // Sends only the course id and this one flag; every other field of the update model stays
        // unset.
        requireView().findViewById<Switch>(R.id.acceptAutomaticallySwitch).setOnCheckedChangeListener { btn, checked ->

            val updatedCourse = UpdateCourseModel()
            updatedCourse.courseId = this.course?.id
            updatedCourse.autoAcceptExcuses = checked

            showProgressHudWithStatus(resources.getString(R.string.updating))

            // The HUD is dismissed before the result is shown; a null argument means success, and
            // any other value is treated as the error message.
            FacultyMemberCourseManager.getInstance(requireContext().applicationContext).updateCourse(updatedCourse) {
                dismissProgressHud()
                if(it == null) {
                    showProgressHudSuccessWithStatus(resources.getString(R.string.updatedSuccessfully))
                } else {
                    showProgressHudErrorWithStatus(it)
                }
            }
        }

        // Same one-flag update pattern as above, carrying isExcuseEnabled.
        requireView().findViewById<Switch>(R.id.allowExcusesSwitch).setOnCheckedChangeListener { btn, checked ->
            val updatedCourse = UpdateCourseModel()
            updatedCourse.courseId = this.course?.id
            updatedCourse.isExcuseEnabled = checked

            showProgressHudWithStatus(resources.getString(R.string.updating))

            FacultyMemberCourseManager.getInstance(requireContext().applicationContext).updateCourse(updatedCourse) {
                dismissProgressHud()
                if(it == null) {
                    showProgressHudSuccessWithStatus(resources.getString(R.string.updatedSuccessfully))
                } else {
                    showProgressHudErrorWithStatus(it)
                }
            }
        }

        // Same one-flag update pattern, carrying enablePrivateMessages.
        requireView().findViewById<Switch>(R.id.enablePrivateMessagesSwitch).setOnCheckedChangeListener { btn, checked ->
            val updatedCourse = UpdateCourseModel()
            updatedCourse.courseId = this.course?.id
            updatedCourse.enablePrivateMessages = checked

            showProgressHudWithStatus(resources.getString(R.string.updating))

            FacultyMemberCourseManager.getInstance(requireContext().applicationContext).updateCourse(updatedCourse) {
                dismissProgressHud()
                if(it == null) {
                    showProgressHudSuccessWithStatus(resources.getString(R.string.updatedSuccessfully))
                } else {
                    showProgressHudErrorWithStatus(it)
                }
            }
        }

        // Same one-flag update pattern, carrying isRegistrationOpen.
        requireView().findViewById<Switch>(R.id.isRegistrationOnSwitch).setOnCheckedChangeListener { btn, checked ->
            val updatedCourse = UpdateCourseModel()
            updatedCourse.courseId = this.course?.id
            updatedCourse.isRegistrationOpen = checked

            showProgressHudWithStatus(resources.getString(R.string.updating))

            FacultyMemberCourseManager.getInstance(requireContext().applicationContext).updateCourse(updatedCourse) {
                dismissProgressHud()
                if(it == null) {
                    showProgressHudSuccessWithStatus(resources.getString(R.string.updatedSuccessfully))
                } else {
                    showProgressHudErrorWithStatus(it)
                }
            }
        }

        requireView().findViewById<Button>(R.id.qrCodeButton).setOnClickListener {
            // QRGen renders the enrolling code, or an empty string when there is none, into an
            // image file; that file's URI is what the viewer displays.
            val qrCodeFile = QRCode.from(this.course?.enrollingCode ?: "").file()
            val qrCodeUri = qrCodeFile.toURI().toString()

            val images = arrayOf(qrCodeUri)

            // The overlay's first child works as the share control for the displayed code.
            val overlayView : LinearLayout = View.inflate(context, R.layout.overlay_qr_code, null) as LinearLayout

            // Share the generated QR code image through a FileProvider uri
            overlayView.getChildAt(0).setOnClickListener {
                val share = Intent(Intent.ACTION_SEND)
                // Sharing happens only while the generated file still exists; otherwise the tap
                // does nothing.
                if (qrCodeFile.exists()) {
                    // The authority is the package name plus a fixed suffix and must match a
                    // FileProvider declared for the app; FLAG_GRANT_READ_URI_PERMISSION lets the
                    // receiving app read the content URI.
                    val uri = FileProvider.getUriForFile(requireContext().applicationContext, requireContext().applicationContext?.getPackageName() + ".my.package.name.provider", qrCodeFile)

                    share.setType("image/png");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, getString(R.string.share)))
                }
            }

            // The viewer shows a single image, so the start position is always 0.
            ImageViewer.Builder<String>(context, images).setOverlayView(overlayView).setStartPosition(0).show()
        }

        requireView().findViewById<Button>(R.id.courseTypeButton).setOnClickListener { btn ->
            val selectionFragment : SelectionFragment<CourseTypeEnum> = SelectionFragment()

            // The picker offers every constant of the update model's course-type enum.
            val data = CourseTypeEnum.values().toList()

            selectionFragment.run {
                this.data = data

                display = {
                    it.toString()
                }


                // The search is a case-insensitive substring match on the enum name, not on the
                // displayed text.
                filterCondition = { term, it ->
                    it.name.contains(term, true)
                }

                // The choice updates courseType and the button label and closes the picker;
                // nothing reaches the server until save runs.
                selectionHandler = {
                    courseType = it
                    (btn as Button).text = it.toString()
                    fragmentNavigation?.popFragment()
                }
            }

            fragmentNavigation?.pushFragment(selectionFragment)
        }

        // The bar button and the bottom button both run the same save.
        requireView().findViewById<Button>(R.id.saveBarButton).setOnClickListener { save() }

        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener { save() }

        requireView().findViewById<ImageView>(R.id.backBarButton).setOnClickListener {
            fragmentNavigation?.popFragment()
        }
    }

    /**
     * Builds a full update from the form's current text, so edits made since setUpUI are included.
     * Numeric fields are parsed leniently: lectureTime "1.5" becomes 1.5, while "" or "abc"
     * becomes null. maxNumberOfExcuses uses toIntOrNull, so "3" becomes 3 but "3.0" becomes null.
     */
    fun save() {
        val updatedCourse = UpdateCourseModel()

        updatedCourse.run {
            this.courseId = course?.id
            this.title = requireView().findViewById<EditText>(R.id.courseTitleEditText).text.toString()
            this.timing = requireView().findViewById<EditText>(R.id.timingEditText).text.toString()
            this.days = requireView().findViewById<EditText>(R.id.courseDaysEditText).text.toString()
            // The qualified this is needed because inside run the receiver is the update model,
            // which has its own courseType property.
            this.courseType = this@FacultyMemberCourseDetailFragment.courseType
            this.lectureTime = requireView().findViewById<EditText>(R.id.lectureTimeEditText).text.toString().toDoubleOrNull()
            this.maxNumberOfExcuses = requireView().findViewById<EditText>(R.id.maxNumberOfExcusesEditText).text.toString().toIntOrNull()
            this.attendanceMark = requireView().findViewById<EditText>(R.id.attendanceMarkEditText).text.toString().toDoubleOrNull()
            this.absentMark = requireView().findViewById<EditText>(R.id.absentMarkEditText).text.toString().toDoubleOrNull()
            this.notes = requireView().findViewById<EditText>(R.id.courseNotesEditText).text.toString()
        }

        showProgressHudWithStatus(resources.getString(R.string.updating))

        // Handles the result the same way as the switch updates: dismiss the HUD, then show
        // success on null or the returned error message otherwise.
        FacultyMemberCourseManager.getInstance(requireContext().applicationContext).updateCourse(updatedCourse) {
            dismissProgressHud()
            if(it == null) {
                showProgressHudSuccessWithStatus(resources.getString(R.string.updatedSuccessfully))
            } else {
                showProgressHudErrorWithStatus(it)
            }
        }
    }
}
