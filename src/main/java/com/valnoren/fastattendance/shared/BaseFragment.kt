/*
 * Base class that gives fragments a cached root view, one-time UI setup, the hosting navigation
 * and progress and error feedback helpers. Subclasses inflate through inflateRootView and do their
 * view wiring in setUpUI, which onViewCreated calls only for the first view. Because the root view
 * survives onDestroyView, a fragment returning from the back stack reuses its views and their
 * state instead of rebuilding them.
 */
package com.valnoren.fastattendance.shared

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.bigkoo.svprogresshud.SVProgressHUD
import com.valnoren.fastattendance.R
import com.mylhyl.circledialog.CircleDialog

open class BaseFragment : Fragment() {

    var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Guards setUpUI so listeners are not attached a second time when the cached rootView is shown
     * again.
     */
    var viewIsCreated: Boolean = false

    /**
     * Set only when the host context implements FragmentNavigation; otherwise it stays null and
     * navigation calls through ?. do nothing.
     */
    var fragmentNavigation: FragmentNavigation? = null

    var progressHUD: SVProgressHUD? = null

    var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressHUD = SVProgressHUD(activity)
        Log.i("frag", javaClass.name)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentNavigation) {
            fragmentNavigation = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!viewIsCreated) {
            setUpUI()
            viewIsCreated = true
        }
    }

    override fun onDestroyView() {
        rootView?.let {
            // The cached view is detached from its old container so it can be added to a new one
            // when the view is recreated, since a view that still has a parent cannot be added
            // again.
            if (rootView!!.parent != null) {
                (rootView!!.parent as ViewGroup).removeView(rootView)
            }
        }
        super.onDestroyView()
    }

    open fun inflateRootView(resource: Int, inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates only once; later calls ignore resource and container and return the same view.
        if (rootView == null) {
            rootView = inflater!!.inflate(resource, container, false)
        }
        return rootView
    }

    open fun setUpUI() {}

    fun showProgressHudWithStatus(text: String) {
        progressHUD?.showWithStatus(text)
    }

    fun showProgressHudSuccessWithStatus(text: String) {
        // The success status appears 400 ms later, posted on the main looper.
        mainHandler.postDelayed({
            progressHUD?.showSuccessWithStatus(text)
        }, 400)
    }

    /**
     * Shows a modal dialog with a localized title and OK button rather than the HUD; the OK button
     * has no click handler.
     */
    fun showProgressHudErrorWithStatus(text: String) {
        val error = context?.resources?.getString(R.string.error)
        val ok = context?.resources?.getString(R.string.ok)
        CircleDialog.Builder(activity!!)
                .setTitle(error ?: "")
                .setText(text)
                .setPositive(ok ?: "", null)
                .show()
    }

    fun dismissProgressHud() {
        if (progressHUD?.isShowing == true) {
            progressHUD?.dismiss()
        }
    }
}
