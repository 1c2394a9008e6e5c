/*
 * Shows one course's excuses as a pull-to-refresh list and lets the student open an excuse or go
 * to the course's attendance detail. setUpUI wires the buttons and fills the adapter with the
 * excuses the excuse manager singleton already holds. It then starts loadData. loadData asks the
 * manager for this course's excuses, and its callback re-reads the manager's courseExcuses list.
 * The course should be assigned before the view is set up, because both the load and the send
 * button read it.
 */
package com.valnoren.fastattendance.student.excuse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.student.StudentExcuseManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.attendance.StudentAttendanceDetailFragment
import com.valnoren.fastattendance.student.excuse.adapters.StudentCourseExcusesRecyclerViewAdapter
import io.swagger.client.model.StudentCourseViewModel
import io.swagger.client.model.StudentExecuseViewModel

class StudentCourseExcusesFragment:BaseFragment(){
    /**
     * Built in setUpUI and null before that, so a load callback arriving earlier skips the list
     * update.
     */
    var adapter: StudentCourseExcusesRecyclerViewAdapter? = null
    /**
     * If left null, loadData asks for course id 0 and the send button passes null to the detail
     * screen.
     */
    var course: StudentCourseViewModel? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(R.layout.fragment_student_course_excuses, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // Back Bar button
        val backBarButton: ImageView? = requireView().findViewById(R.id.backBarButton)
        backBarButton?.setOnClickListener{
            fragmentNavigation?.popFragment()
        }

        // Send Excuse button
        val sendExcuseButton: ImageButton? = requireView().findViewById(R.id.sendExcuseButton)
        sendExcuseButton?.setOnClickListener {
            // navigate the user to the attendance detail screen of this course
            val vc = StudentAttendanceDetailFragment()
            vc.course = course
            fragmentNavigation?.pushFragment(vc)
        }

        // Seeds the list with excuses already held by the manager, so earlier results show while
        // the refresh runs.
        val excuses = StudentExcuseManager.getInstance(this.context!!.applicationContext).courseExcuses
        adapter = StudentCourseExcusesRecyclerViewAdapter(excuses)
        adapter?.setOnItemClickListener { baseQuickAdapter, view, position ->
            val excuse = baseQuickAdapter.data[position] as StudentExecuseViewModel
            // push excuse detail fragment
            val vc = StudentCourseExcuseDetailFragment()
            vc.excuse = excuse
            fragmentNavigation?.pushFragment(vc)
        }
        val excusesRecyclerView: RecyclerView? = requireView().findViewById(R.id.excusesRecyclerView)
        excusesRecyclerView?.adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.excusesRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val swipeContainer: SwipeRefreshLayout? = requireView().findViewById(R.id.swipeContainer)
        swipeContainer?.setOnRefreshListener { loadData() }

        // Turned on by hand for the first load because the refresh listener only fires on a user
        // pull; loadData's callback turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        loadData()
    }

    fun loadData() {
        // A null callback argument counts as success, and any other value goes to the error
        // display.
        StudentExcuseManager.getInstance(this.context!!.applicationContext).loadExcuseByCourse(this.course?.id ?: 0L) {
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadExcuseByCourse
            // Stopped on both success and failure so a failed load does not leave the spinner
            // running.
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (it === null) {
                // Takes the list from the manager rather than from the callback, relying on
                // loadExcuseByCourse having updated courseExcuses.
                adapter?.setNewData(StudentExcuseManager.getInstance(this.context!!.applicationContext).courseExcuses)
            } else {
                showProgressHudErrorWithStatus(it)
            }
        }
    }
}
