/*
 * Lets a faculty member send a warning to one student in a course and shows that student's earlier
 * warnings. The caller sets the course, student and display fields, which setUpUI then reads. The
 * type button pushes a SelectionFragment whose handler stores the chosen type and pops back to
 * this screen. The send button builds a SendWarningBindingModel from the fields and the typed
 * message, then hands it to FacultyMemberWarningManager. loadWarningHistory asks the same manager
 * for the student's warnings and, once it answers without error, reads the manager's
 * studnetWarnings list to fill the list and the count.
 */
package com.valnoren.fastattendance.facultymember.warning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.warning.adapters.FacultyMemberStudentWarningHistoryRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberWarningManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.SelectionFragment
import io.swagger.client.model.SendWarningBindingModel
import dorlatro.toDisplayText

class FacultyMemberSendWarningFragment : BaseFragment() {

    /**
     * Used with studentId in both the send request and the history query; it stays 0 if the caller
     * never sets it.
     */
    var courseId: Long = 0

    var studentId: Long = 0
    /**
     * Only shown in the header text views and never sent with the warning.
     */
    var studentName: String = ""
    var universityId: String = ""

    /**
     * Sent as is if the user never opens the type picker.
     */
    var warningType: SendWarningBindingModel.TypeEnum = SendWarningBindingModel.TypeEnum.OTHER

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_send_warning, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        requireView().findViewById<RecyclerView>(R.id.warningRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<TextView>(R.id.nameTextView).text = studentName
        requireView().findViewById<TextView>(R.id.idTextView).text = universityId

        requireView().findViewById<Button>(R.id.sendWarningButton).setOnClickListener {
            // A new model is built on each tap, so the message is read from the field at tap time.
            var warningBindingModel = SendWarningBindingModel()
            warningBindingModel.courseId = courseId
            warningBindingModel.studentId = studentId
            warningBindingModel.type = warningType
            warningBindingModel.message = requireView().findViewById<EditText>(R.id.warningMessageEditText)!!.text?.toString()

            // The callback dismisses this HUD before it shows the success or error status.
            this.showProgressHudWithStatus(this.getString(R.string.sending))
            FacultyMemberWarningManager
                .getInstance(this.context!!.applicationContext)
                .sendWarning(warningBindingModel) { errorMessage: String? ->

                    this@FacultyMemberSendWarningFragment.dismissProgressHud()

                    // A null errorMessage means success, and only then does the screen pop. On
                    // error the screen stays, with the typed message intact, so the user can send
                    // again.
                    if (errorMessage == null) {
                        this@FacultyMemberSendWarningFragment.showProgressHudSuccessWithStatus(this@FacultyMemberSendWarningFragment.getString(R.string.sent))
                        this@FacultyMemberSendWarningFragment.fragmentNavigation?.popFragment()
                    } else {
                        this@FacultyMemberSendWarningFragment.showProgressHudErrorWithStatus(errorMessage)
                    }
                }
        }

        requireView().findViewById<Button>(R.id.warningTypeButton).setOnClickListener { btn ->

            val fragment = SelectionFragment<SendWarningBindingModel.TypeEnum>()
            fragment.data = SendWarningBindingModel.TypeEnum.values().toList()
            fragment.display = {
                it.toDisplayText()
            }
            // The filter matches the enum constant name, ignoring case, not the text shown by
            // toDisplayText, so a search can differ from what the list displays.
            fragment.filterCondition = { text, warningType ->
                warningType.name.contains(text, true)
            }
            // Stores the pick, writes its display text on the tapped button (an empty string when
            // toDisplayText gives null), then pops the picker.
            fragment.selectionHandler = { warningType ->
                this.warningType = warningType;
                (btn as Button).text = warningType.toDisplayText() ?: "";
                this@FacultyMemberSendWarningFragment.fragmentNavigation?.popFragment()
            }

            this@FacultyMemberSendWarningFragment.fragmentNavigation?.pushFragment(fragment)
        }

        // History is requested on each setUpUI run, after all the listeners are set.
        this.loadWarningHistory()
    }

    fun loadWarningHistory() {
        FacultyMemberWarningManager.getInstance(context!!.applicationContext)
            .loadStudentWarnings(courseId = courseId, studentId = studentId) { errorMessage: String? ->
                // The screen may be gone by the time the answer comes.
                if (context == null) return@loadStudentWarnings

                if (errorMessage == null) {
                    // The callback carries only an error, so the loaded warnings are read back
                    // from the manager's studnetWarnings list.
                    val adapter = FacultyMemberStudentWarningHistoryRecyclerViewAdapter(
                        FacultyMemberWarningManager.getInstance(context!!.applicationContext).studnetWarnings
                    )
                    val warningRecyclerView = rootView!!.findViewById<RecyclerView?>(R.id.warningRecyclerView);
                    warningRecyclerView?.adapter = adapter;

                    val warningHistoryTextView = rootView!!.findViewById<TextView?>(R.id.warningHistoryTextView)
                    // The count is the size of that same list; for example, three loaded warnings
                    // show "3".
                    warningHistoryTextView?.text =
                        "${FacultyMemberWarningManager.getInstance(this.context!!.applicationContext).studnetWarnings.size}"

                } else {
                    // On failure the list keeps whatever adapter it had before, or none.
                    this.showProgressHudErrorWithStatus(errorMessage)
                }
            }
    }

}
