/*
 * Button that stores an adapter position, so code holding the button can tell which row it belongs
 * to; -1 means unset.
 */
package com.valnoren.fastattendance.shared

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class RecyclerButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        Button(context, attrs, defStyleAttr) {

    var position = -1
}
