/*
 * Shows one student's change history in a refreshable list. setUpUI wires the back button and
 * builds the adapter from the history the FacultyMemberStudentManager singleton already holds. It
 * then starts the refresh spinner and calls loadData. loadData asks that manager to reload the
 * history for the current student, then feeds the manager's updated list back into the adapter.
 * Because the list lives in the manager and not in this fragment, the adapter is always refilled
 * from there after each load.
 */
package com.valnoren.fastattendance.facultymember.students

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.students.adapters.FacultyMemberStudentChangesRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberStudentManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.StudentViewModel

class FacultyMemberStudentChangesFragment : BaseFragment() {

    /**
     * The caller sets this before pushing the fragment. Only its id is used, and a null student or
     * id is sent as 0.
     */
    var student: StudentViewModel? = null
    var adapter: FacultyMemberStudentChangesRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_student_changes, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                fragmentNavigation?.popFragment()
            }
        })

        // The adapter first shows whatever history the manager holds at this moment, which the
        // load below then replaces.
        adapter = FacultyMemberStudentChangesRecyclerViewAdapter(FacultyMemberStudentManager.getInstance(context!!.applicationContext).studentHistory)
        requireView().findViewById<RecyclerView>(R.id.studentsRecyclerView)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.studentsRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }
        })

        // Setting isRefreshing from code does not call the refresh listener, so the spinner is
        // turned on here and loadData is called directly after it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    fun loadData() {
        FacultyMemberStudentManager.getInstance(context!!.applicationContext).loadStudentChangeHistory(student?.id ?: 0L) { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadStudentChangeHistory
            // The spinner is stopped on both success and failure, before either branch runs.
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

            if (error == null) {
                // The callback carries only an error, so the new rows are read back from the
                // manager's studentHistory.
                adapter?.setNewData(FacultyMemberStudentManager.getInstance(context!!.applicationContext).studentHistory)
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }
}
