/*
 * A small red rounded label that shows a count, hidden until setBadgeCount gives a positive
 * number. setTargetView first detaches the badge from any former parent. If the target's parent is
 * a FrameLayout, the badge is simply added on top of it. Otherwise the target is swapped for a new
 * FrameLayout that holds the target and the badge, placed at the target's old index with its old
 * layout params.
 */
package com.valnoren.fastattendance.shared

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A count shown on the top end corner of another view. setTargetView puts the target and the badge
 * together in a FrameLayout at the target's place; a count of 0 or less hides the badge.
 */
class BadgeView(context: Context) : TextView(context) {

    init {
        setTextColor(Color.WHITE)
        textSize = 11f
        gravity = Gravity.CENTER
        // Padding values are in pixels, not dp.
        setPadding(10, 2, 10, 2)
        background = GradientDrawable().apply {
            setColor(Color.RED)
            cornerRadius = 40f
        }
        visibility = View.GONE
    }

    fun setTargetView(target: View?) {
        (parent as? ViewGroup)?.removeView(this)
        // A null target, or one with no ViewGroup parent, leaves the badge detached and unshown.
        val parent = target?.parent as? ViewGroup ?: return
        if (parent is FrameLayout) {
            // A FrameLayout parent already overlays its children, so the badge is only added on
            // top. It aligns to the parent's top end corner, which is the target's only if the
            // target fills the parent.
            parent.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            return
        }
        // The index is read before removal so the wrapper goes back into the same position among
        // its siblings.
        val index = parent.indexOfChild(target)
        val params = target.layoutParams
        parent.removeView(target)
        val frame = FrameLayout(context)
        // Inside the frame the target keeps just its width and height. The frame takes the
        // original params so it sits in the old parent as the target did.
        frame.addView(target, FrameLayout.LayoutParams(params.width, params.height))
        frame.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        parent.addView(frame, index, params)
    }

    fun setBadgeCount(count: Int) {
        text = count.toString()
        // The text is set even when the badge is hidden; for example, 0 sets "0" and makes the
        // badge GONE.
        visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
