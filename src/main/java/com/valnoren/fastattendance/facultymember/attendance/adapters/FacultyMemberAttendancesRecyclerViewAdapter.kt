/*
 * Binds each attendance into a card showing its code, its date as yyyy-MM-dd, a switch reflecting
 * codeIsValid and a QR code button. The adapter itself listens to both widgets. Each widget's tag
 * holds the item's index in data, so the listeners can forward the widget and index to the
 * replaceable handler lambdas. Setting isNewAttendance before a bind marks the card at position 0
 * with newAttendanceTextView once, then clears the flag.
 */
package com.valnoren.fastattendance.facultymember.attendance.adapters

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

import io.swagger.client.model.AttendanceViewModel

import kotlin.TypeCastException

class FacultyMemberAttendancesRecyclerViewAdapter(data: List<AttendanceViewModel>?) :
        BaseQuickAdapter<AttendanceViewModel, BaseViewHolder>(R.layout.card_view_facultymember_attendance, data),
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Both handlers default to no-ops, so taps are ignored until a caller assigns its own lambda.
     */
    var codeSwitchChangedHandler: ((view: Switch, position: Int) -> Unit) = { view, position -> }
    var qrCodeButtonClickedHandler: ((view: Button, position: Int) -> Unit) = { view, position -> }

    override fun convert(helper: BaseViewHolder?, item: AttendanceViewModel?) {
        helper?.apply {
            setText(R.id.attendanceCodeTextView, item?.code)
            // A missing date at any step of the chain shows as an empty string.
            val dateAsString = item?.attendanceDate?.toDateTime()?.toString("yyyy-MM-dd")?: ""
            setText(R.id.attendanceDateTextView, dateAsString)
        }
        val codeSwitch = helper?.getView<Switch>(R.id.attendanceCodeSwitch) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.Switch")
        val qrCodeButton = helper?.getView<Button>(R.id.attendanceCodeQrCodeButton) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.Button")
        // The listener is detached while isChecked is restored, so recycling a view does not
        // report a toggle the user never made.
        codeSwitch.setOnCheckedChangeListener(null)
        codeSwitch.isChecked = item?.codeIsValid ?: false
        codeSwitch.setOnCheckedChangeListener(this)
        // The item position is kept in the tag so the listeners can report it
        val position = data.indexOf(item)
        codeSwitch.setTag(position)
        qrCodeButton.setOnClickListener(this@FacultyMemberAttendancesRecyclerViewAdapter)
        qrCodeButton.setTag(position)
        val newAttendanceTextView = helper?.getView<TextView>(R.id.newAttendanceTextView) ?: throw IllegalStateException("newAttendanceTextView must not be null")
        // The flag is cleared on first use, so only the first bind of position 0 after it is set
        // shows the marker; a later rebind hides it.
        if (isNewAttendance && position == 0) {
            newAttendanceTextView.visibility = View.VISIBLE
            isNewAttendance = false
        } else {
            newAttendanceTextView.visibility = View.INVISIBLE
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val switch = buttonView as Switch
        // The tag is always an Int here because convert sets it on every switch it attaches this
        // listener to.
        val position = switch.tag as Int
        codeSwitchChangedHandler(switch, position)
    }

    var isNewAttendance: Boolean = false
    override fun onClick(v: View?) {
        val view = v as Button
        val position = view.tag as Int
        qrCodeButtonClickedHandler(view, position)
    }
}
