/*
 * Builds a list of absence-day warnings for one course and sends them in a single bulk request.
 * setUpUI gives the model's warnings a new ArrayList and hands that same list to the adapter, so
 * each Add press appends a WarningDayModel built from the stepper and the current warningType,
 * then refreshes the adapter. The type button pushes a SelectionFragment whose handler updates
 * warningType and pops back. Send passes the whole bulkWarningModel to FacultyMemberWarningManager
 * and reports the outcome through the progress HUD. course must be set before setUpUI runs,
 * because its id is copied into the model only once, there.
 */
package com.valnoren.fastattendance.facultymember.warning

import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemSwipeListener
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.warning.adapters.FacultyMemberBulkWarningsRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberWarningManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.SelectionFragment

import io.swagger.client.model.BulkWarningModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.WarningDayModel

import dorlatro.toDisplayText

class FacultyMemberSendBulkWarningsFragment : BaseFragment(), OnItemSwipeListener {

    var course: FacultyMemberCourseViewModel? = null

    /**
     * Type stamped on each warning created by Add; changing it later does not alter warnings
     * already in the list.
     */
    var warningType = WarningDayModel.WarningTypeEnum.FIRST
    var bulkWarningModel = BulkWarningModel()

    var adapter: FacultyMemberBulkWarningsRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflateRootView(R.layout.fragment_faculty_member_send_bulk_warnings, inflater, container, savedInstanceState)

    override fun setUpUI() {
        bulkWarningModel.courseId = course?.id
        bulkWarningModel.warnings = ArrayList<WarningDayModel>()
        // The adapter is built on this same list instance held by bulkWarningModel, so the items
        // added by the Add button are the ones both shown and sent.
        adapter = FacultyMemberBulkWarningsRecyclerViewAdapter(bulkWarningModel.warnings)
        requireView().findViewById<RecyclerView>(R.id.warningsRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.warningsRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The callback works on the adapter as a BaseItemDraggableAdapter; swipe is then enabled
        // on that adapter and its swipe events are routed to this fragment's listener methods.
        val callback = ItemDragAndSwipeCallback(adapter as BaseItemDraggableAdapter<Any, *>)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.warningsRecyclerView))
        adapter?.enableSwipeItem()
        adapter?.setOnItemSwipeListener(this)

        requireView().findViewById<Button>(R.id.warningTypeButton).text = warningType.toString()





        requireView().findViewById<ImageView>(R.id.backBarButton).setOnClickListener { fragmentNavigation?.popFragment() }

        requireView().findViewById<Button>(R.id.addButton).setOnClickListener {
            val warning = WarningDayModel()
            // The stepper's number is converted to an Int for the new warning; nothing checks for
            // duplicates, so pressing Add twice with the stepper at 3 yields two entries of 3
            // days.
            warning.numberOfDays = requireView().findViewById<ElegantNumberButton>(R.id.numberOfAbsentDaysStepper).number.toInt()
            warning.warningType = warningType
            bulkWarningModel.warnings.add(warning)
            Log.i("test", bulkWarningModel.warnings.size.toString())
            adapter?.setNewData(bulkWarningModel.warnings)
        }

        requireView().findViewById<Button>(R.id.warningTypeButton).setOnClickListener { btn: View ->
            val selectionFragment = SelectionFragment<WarningDayModel.WarningTypeEnum>()
            selectionFragment.data = WarningDayModel.WarningTypeEnum.values().toList()
            selectionFragment.display = {type -> type.toDisplayText()}
            // Filtering matches the enum name, ignoring case, not the text shown by toDisplayText.
            selectionFragment.filterCondition = { filter, type -> type.name.contains(filter, true) }
            // Stores the choice for later Add presses, relabels the tapped button with the display
            // text and pops the selection screen.
            selectionFragment.selectionHandler = { type ->
                warningType = type
                (btn as Button).text = type.toDisplayText()
                fragmentNavigation?.popFragment()
            }
            fragmentNavigation?.pushFragment(selectionFragment)
        }

        requireView().findViewById<Button>(R.id.sendWarningButton).setOnClickListener {
            showProgressHudWithStatus(getString(R.string.sending))
            // context!! requires the fragment to still be attached when Send is tapped; the
            // callback's result is null on success, otherwise it is the message passed to the
            // error HUD.
            FacultyMemberWarningManager.getInstance(context!!.applicationContext).sendBulkWarnings(bulkWarningModel) {
                result -> dismissProgressHud()
                if (result == null) {
                    showProgressHudSuccessWithStatus(getString(R.string.sent))
                } else {
                    showProgressHudErrorWithStatus(result)
                }
            }
        }
    }

    override fun onItemSwipeMoving(canvas: Canvas?, viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float, isCurrentlyActive: Boolean) {

    }

    override fun clearView(viewHolder: RecyclerView.ViewHolder?, pos: Int) {

    }

    override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder?, pos: Int) {

    }

    override fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {

    }
}
