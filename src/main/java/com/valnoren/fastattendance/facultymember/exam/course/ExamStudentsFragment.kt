/*
 * Lists the students of one exam with their marks and lets the user narrow the list by typing in a
 * search view. setUpUI wires the controls and starts loadData, which fetches students for the exam
 * id and wraps each one in a StudentExamScore. The full result goes into allStudents, and each
 * entry gets its answer sheet from ExamManager, keyed by studentId. filterData then derives
 * students from allStudents and hands it to the adapter, and each search change or submit runs
 * filterData again.
 */
package com.valnoren.fastattendance.facultymember.exam.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.exam.course.adapters.ExamStudentRecyclerViewAdapter
import com.valnoren.fastattendance.facultymember.exam.course.adapters.StudentExamScore
import com.valnoren.fastattendance.managers.facultymember.ExamManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.ExamOutputModel

import kotlinx.android.synthetic.main.fragment_exam_students.view.*

class ExamStudentsFragment : BaseFragment(), BaseQuickAdapter.OnItemClickListener, SearchView.OnQueryTextListener {

    // Supplies the title and the id to load; when it is null, id 0 is requested.
    var exam: ExamOutputModel? = null
    var adapter: ExamStudentRecyclerViewAdapter? = null
    // The filtered subset the adapter shows, rebuilt from allStudents by filterData.
    var students: List<StudentExamScore>? = null
    var allStudents: List<StudentExamScore>? = null
    var filterText:String?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_exam_students, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        view!!.searchView.setOnQueryTextListener(this)
        view!!.shareButton?.setOnClickListener { share() }
        view!!.backBarButton?.setOnClickListener { fragmentNavigation?.popFragment() }
        view!!.titleTextView?.text = exam?.title

        // students is still null on first setup, so rows only appear once filterData calls
        // setNewData.
        adapter = ExamStudentRecyclerViewAdapter(students)
        adapter?.onItemClickListener = this
        view!!.examStudentsRecyclerView?.adapter = adapter
        view!!.examStudentsRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        view!!.swipeContainer?.setOnRefreshListener { loadData() }

        loadData()
        view!!.swipeContainer?.isRefreshing = true
    }

    private fun loadData() {
        ExamManager.getInstance(context!!).loadStudentNameList(exam?.id ?: 0) { students, error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadStudentNameList

            rootView!!.swipeContainer?.isRefreshing = false

            if (error != null) {
                showProgressHudErrorWithStatus(error)
            } else {
                // Copying into StudentExamScore gives each student a slot for an answer sheet; a
                // null list leaves allStudents null.
                allStudents = students?.map { s ->
                    val studentExamScore = StudentExamScore()
                    studentExamScore.goUniExamId = s.goUniExamId
                    studentExamScore.name = s.name
                    studentExamScore.universityId = s.universityId
                    studentExamScore.studentId = s.studentId
                    studentExamScore
                }
                // Answers must be attached before filtering so the rows show marks when they are
                // bound.
                loadAnswers()
                filterData()
            }

        }
    }

    private fun loadAnswers() {
        // Students with no entry here get null and show a blank score.
        var answers = ExamManager.getInstance(context!!).studentsAnswerSheetDictionary(exam?.id ?: 0)
        allStudents?.forEach { s ->
            s?.studentAnswer = answers?.get(s.studentId)
        }
    }

    private fun share() {

    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {

    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        filterText=query
        filterData()
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        filterText=newText
        filterData()
        return false
    }

    private fun filterData() {
        if(filterText.isNullOrEmpty()){
            students=allStudents
            adapter?.setNewData(students)
            return
        }
        else {
            students = allStudents?.filter {
                // Case-sensitive substring match on name or university id: "Al" matches "Alan" but
                // not "alan".
                it.name.contains(filterText!!)||it.universityId.contains(filterText!!)
            }
        }

        adapter?.setNewData(students)

    }

}
