/*
 * Base for managers: it holds an optional context, and runOnMain posts a block to the main-looper
 * Handler.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper

open class BaseManager(){
    protected var context:Context? = null
    var mainHandler = Handler(Looper.getMainLooper())

    fun runOnMain(handler: () -> Unit){
        mainHandler.post {
            handler()
        }
    }
}
