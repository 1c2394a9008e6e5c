/*
 * Shows one student excuse, set in the excuse property, with its attendance date, sent date, state
 * and message, plus a button that opens the attached image full-screen when an image URL exists.
 * Building the UI first marks the matching excuse-reply activity as seen through
 * ActivitiesManager. Every field is read with safe calls, so a null excuse passes null to each
 * text and hides the attachment button.
 */
package com.valnoren.fastattendance.student.excuse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.stfalcon.frescoimageviewer.ImageViewer
import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.StudentExecuseViewModel

/**
 * A simple [Fragment] subclass.
 */
class StudentCourseExcuseDetailFragment : BaseFragment() {
    /**
     * Has to be assigned before setUpUI runs, since the shown fields and updateSeen both read it
     * there.
     */
    var excuse: StudentExecuseViewModel? = null

//region Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflateRootView(
            R.layout.fragment_student_course_excuse_detail,
            inflater,
            container,
            savedInstanceState
    )
//endregion

    override fun setUpUI() {
        updateSeen()

        view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // Both dates keep only year, month and day, dropping any time of day.
        val attendanceDate = excuse?.attendanceDate?.toString("yyyy-MM-dd")
        val excuseSentDate = excuse?.createdAt?.toString("yyyy-MM-dd")

        view!!.findViewById<TextView>(R.id.attendanceDateTextView)?.text = attendanceDate
        view!!.findViewById<TextView>(R.id.excuseSentDateTextView)?.text = excuseSentDate
        view!!.findViewById<TextView>(R.id.excuseStateTextView)?.text = excuse?.sate?.toString()
        view!!.findViewById<TextView>(R.id.excuseMessageTextView)?.text = excuse?.messeage


        // A null and an empty imageUrl both count as no attachment; GONE also frees the button's
        // layout space.
        val noImage = (excuse?.imageUrl ?: "").isEmpty()
        if (noImage)
            view!!.findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.GONE
        else{
            view!!.findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.VISIBLE
            view!!.findViewById<Button>(R.id.viewAttachmentButton)?.setOnClickListener {
                // ImageViewer takes an array of URLs; this one holds just the attachment, shown
                // from index 0.
                val images = arrayOfNulls<String>(1)
                images[0] = excuse?.imageUrl ?: throw NullPointerException()

                val overlayView = View.inflate(context, R.layout.overlay_qr_code, null) as LinearLayout
                // The first child of the overlay is the share button, which is hidden here
                overlayView.getChildAt(0).visibility = View.GONE

                ImageViewer.Builder(context, images)
                    .setOverlayView(overlayView)
                    .setStartPosition(0)
                    .show()
            }
        }

    }

    fun updateSeen() {
        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        // Finds the EXCUSEREPLY activity keyed by the excuse's id; a null excuse looks up id 0.
        val activityId = excuse?.id ?: 0L
        val activity = activitiesManager.getActivity(activityId, ActivityOutputModel.TypeEnum.EXCUSEREPLY)

        // Only a found activity is marked seen, and it is updated by the activity's own id, not
        // the excuse id.
        activity?.let {
            val id = it.id

            activitiesManager.updateSeenActivity(id) { error ->
                // do nothing
            }
        }
    }
}
