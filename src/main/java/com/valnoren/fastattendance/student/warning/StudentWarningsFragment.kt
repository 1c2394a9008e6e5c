/*
 * Lists the student's warnings from StudentWarningManager in a vertical RecyclerView with
 * pull-to-refresh. setUpUI wires the back button, fills the adapter from whatever result the
 * manager already holds, turns the spinner on, starts loadData and then marks the warning activity
 * as seen. loadData's callback stops the spinner and either hands the manager's new result to the
 * shared adapter or shows the error, so setUpUI must create the adapter before a load completes
 * for the list to change.
 */
package com.valnoren.fastattendance.student.warning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.student.StudentWarningManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.warning.adapters.StudentWarningsRecyclerViewAdapter
import io.swagger.client.model.ActivityOutputModel

class StudentWarningsFragment: BaseFragment() {

    /**
     * Created in setUpUI; loadData reaches it through a safe call, so a load that finishes while
     * it is still null changes nothing on screen.
     */
    var adapter: StudentWarningsRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflateRootView(R.layout.fragment_student_warnings, inflater, container, savedInstanceState)

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }
        // The held result may be null, in which case the list starts with no data until loadData
        // returns.
        val warningResult = StudentWarningManager.getInstance(context!!.applicationContext).warningResult
        val warnings = warningResult?.getWarnings()

        adapter = StudentWarningsRecyclerViewAdapter(warnings)
        requireView().findViewById<RecyclerView>(R.id.warningsRecyclerView)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.warningsRecyclerView)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener { loadData() }
        // Setting isRefreshing in code does not fire the refresh listener, so the spinner is
        // turned on here and loadData is called directly on the next line.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
        updateSeen()
    }

    fun loadData() {
        StudentWarningManager.getInstance(context!!.applicationContext).loadWarnings { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadWarnings
            // The spinner is stopped on both success and error.
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (error == null) {
                val warningResult = StudentWarningManager
                        .getInstance(context!!.applicationContext).warningResult
                // The callback carries only an error, so the new warnings are read back from the
                // manager's warningResult.
                adapter?.setNewData(warningResult?.getWarnings())
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    fun updateSeen() {
        val activitiesManager = ActivitiesManager.getInstance(context!!.applicationContext)
        // If no warning-message activity is found, nothing is marked seen.
        val activityWarning = activitiesManager.getActivity(0, ActivityOutputModel.TypeEnum.WARNINGMESSAGE)
        activityWarning?.let {
            // The empty callback means the outcome of marking the activity seen is ignored.
            activitiesManager.updateSeenActivity(it.id!!) {  }
        }
    }
}
