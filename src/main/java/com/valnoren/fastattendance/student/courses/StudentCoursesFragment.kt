/*
 * Lists the student's courses from the shared course manager and reloads them through its
 * loadCourses. setUpUI first fills the list from the manager's cached courses, then starts a load
 * with the refresh spinner on. Each swipe, successful load and resume swaps in the manager's
 * current list. The screen also serves as a picker: each tap goes to courseSelectedHandler, and
 * isCourseSelectionOnly hides the add button that otherwise opens enrollment.
 */
package com.valnoren.fastattendance.student.courses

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
import com.valnoren.fastattendance.managers.student.StudentCourseManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.courses.adapters.StudentCoursesRecyclerViewAdapter

import io.swagger.client.model.StudentCourseViewModel

class StudentCoursesFragment : BaseFragment() {

    /**
     * Receives the tapped course; while it is null, tapping a row does nothing.
     */
    var courseSelectedHandler : ((course : StudentCourseViewModel) -> Unit)? = null
    /**
     * Read only in setUpUI, so it must be set before that runs.
     */
    var isCourseSelectionOnly = false
    var adapter : StudentCoursesRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_courses, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        val data = StudentCourseManager.getInstance(context!!.applicationContext).courses

        // A null cached list becomes an empty one, so the adapter starts with no rows.
        this.adapter = StudentCoursesRecyclerViewAdapter(data ?: listOf())
        this.adapter?.setOnItemClickListener { adapter, view, position ->
            val course = adapter.data[position] as StudentCourseViewModel
            courseSelectedHandler?.invoke(course)
        }

        requireView().findViewById<RecyclerView>(R.id.coursesRecyclerView)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.coursesRecyclerView)?.adapter = adapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            this.loadData()
        }

        if(isCourseSelectionOnly){
            requireView().findViewById<ImageButton>(R.id.addButton)?.visibility = View.GONE
        }else {
            requireView().findViewById<ImageButton>(R.id.addButton)?.setOnClickListener {
                this.fragmentNavigation?.pushFragment(StudentEnrollInCourseFragment())
            }
        }

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        // The spinner is turned on by hand because this first load does not come from a swipe; the
        // loadData callback turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    fun loadData(){
        StudentCourseManager.getInstance(context!!.applicationContext).loadCourses {
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadCourses
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            // A null result means the load succeeded; any other value goes to the error HUD and
            // the list keeps its old rows.
            if(it == null){
                adapter?.setNewData(StudentCourseManager.getInstance(activity!!.applicationContext).courses)
            }else{
                showProgressHudErrorWithStatus(it)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Shows the manager's cached list again without a new load, for example on returning from
        // a pushed screen.
        adapter?.setNewData(StudentCourseManager.getInstance(context!!.applicationContext).courses)
    }
}
