/*
 * Shows the faculty member's courses in a pull-to-refresh list filled from the shared
 * FacultyMemberCourseManager. Tapping a row hands that course to a handler the caller supplies.
 * Outside selection-only mode, the screen also deletes a course on long press and opens course
 * creation from the add button. setUpUI wires the list, registers for the "courses-updated" local
 * broadcast and starts a load. Each finished load, deletion or broadcast replaces the adapter's
 * rows with the manager's current course list. The mode flag must be set before setUpUI runs,
 * which newInstance does.
 */
package com.valnoren.fastattendance.facultymember.courses

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.courses.adapters.FacultyMemberCoursesRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberCourseManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.FacultyMemberCourseViewModel

class FacultyMemberCoursesFragment : BaseFragment() {
    /**
     * Read only inside setUpUI, so changing it after the UI is built changes neither the listeners
     * nor the add button.
     */
    var isCourseSelectionOnly = false

    var adapter: FacultyMemberCoursesRecyclerViewAdapter? = null

    /**
     * Called with the tapped course in both modes; while it is null, taps do nothing.
     */
    var courseSelectedHandler: ((course: FacultyMemberCourseViewModel) -> Unit)? = null

    /**
     * On a "courses-updated" broadcast it re-reads the manager's whole list rather than reading
     * anything from the intent; if the adapter does not exist yet, the broadcast is ignored.
     */
    val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val courseManager =
                FacultyMemberCourseManager.getInstance(context.applicationContext)
            if (null != adapter) {
                adapter?.setNewData(courseManager.courses)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.inflateRootView(
            R.layout.fragment_faculty_member_courses,
            inflater, container, savedInstanceState
        )
    }

    override fun setUpUI() {
        val context = requireContext()

        // Only intents with exactly this action reach the receiver, which stays registered until
        // onDestroy.
        val intentFilter = IntentFilter("courses-updated")
        LocalBroadcastManager.getInstance(context.applicationContext)
            .registerReceiver(mMessageReceiver, intentFilter)

        val courses =
            FacultyMemberCourseManager.getInstance(requireActivity().applicationContext).courses
        // The adapter starts with whatever the manager already holds, which may be empty, before
        // loadData fetches fresh data.
        adapter = FacultyMemberCoursesRecyclerViewAdapter(courses)

        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // position indexes the adapter's current rows, so it stays correct after
                // setNewData has replaced them.
                val model = adapter.data[position] as FacultyMemberCourseViewModel
                if (null != courseSelectedHandler) {
                    courseSelectedHandler?.invoke(model)
                }
            }
        })

        // A long press asks for confirmation and then deletes the course.
        if (!isCourseSelectionOnly) {
            adapter?.onItemLongClickListener = object : BaseQuickAdapter.OnItemLongClickListener {
                override fun onItemLongClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
                ): Boolean {
                    val model = adapter.data[position] as FacultyMemberCourseViewModel

                    // deleteConfirmation is a format string, and the course title fills its
                    // placeholder.
                    val statusFormat = resources.getString(R.string.deleteConfirmation)
                    val status = String.format(statusFormat, model.title)

                    AlertDialog.Builder(
                        requireActivity(),
                        android.R.style.Theme_Material_Dialog_Alert
                    )
                        .setTitle(resources.getString(R.string.deleteCourse))
                        .setMessage(status)
                        .setPositiveButton(
                            android.R.string.yes
                        ) { dialog, which ->
                            showProgressHudWithStatus(resources.getString(R.string.deleting))

                            val manager =
                                FacultyMemberCourseManager.getInstance(requireContext().applicationContext)

                            // The callback gets null on success or a message on failure. The HUD
                            // is dismissed before the detached check, so it is closed even when
                            // the screen has gone.
                            manager.deleteCourse(model) { errorMessage ->
                                dismissProgressHud()
                                // The screen may be gone by the time the answer comes.
                                if (this@FacultyMemberCoursesFragment.context == null) return@deleteCourse

                                if (errorMessage == null) {
                                    showProgressHudSuccessWithStatus(resources.getString(R.string.deletedSuccessfully))
                                    // The listener's adapter parameter hides the field and has
                                    // star-projected types, so it is cast before setNewData is
                                    // called. The list is reloaded from the manager instead of
                                    // removing one row, so it matches the manager's state.
                                    @Suppress("UNCHECKED_CAST")
                                    (adapter as BaseQuickAdapter<Any?, BaseViewHolder>).setNewData(
                                        FacultyMemberCourseManager.getInstance(requireActivity().applicationContext).courses as List<Any?>?
                                    )
                                } else {
                                    showProgressHudErrorWithStatus(errorMessage)
                                }
                            }
                        }
                        .setNegativeButton(android.R.string.no) { dialog, which ->
                            // Do nothing.
                        }
                        .setIcon(android.R.drawable.ic_dialog_alert).show()

                    // Returning true consumes the long press, so the row's click does not follow it.
                    return true
                }
            }
        }

        val coursesRecyclerView: RecyclerView = requireView().findViewById(R.id.coursesRecyclerView)
        coursesRecyclerView.layoutManager = LinearLayoutManager(context)
        coursesRecyclerView.adapter = adapter


        val swipeContainer: SwipeRefreshLayout = requireView().findViewById(R.id.swipeContainer)
        // A pull reloads from the manager, and loadData stops the spinner when the answer arrives.
        swipeContainer.setOnRefreshListener {
            loadData()
        }

        // In selection-only mode the add button is hidden and no long-press delete was installed
        // above, so rows can only be tapped.
        if (isCourseSelectionOnly) {
            val addButton: ImageButton = requireView().findViewById(R.id.addButton)
            addButton.visibility = View.GONE
        } else {
            val addButton: ImageButton = requireView().findViewById(R.id.addButton)
            addButton.setOnClickListener {
                fragmentNavigation?.pushFragment(
                    FacultyMemberCreateCourseFragment()
                )
            }
        }

        val backButton: ImageView = requireView().findViewById(R.id.backBarButton)
        backButton.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        loadData()

        // When nothing is cached yet, the spinner is turned on by hand so the first load is
        // visible. For example, an empty manager list gives size 0 and the spinner is shown; a
        // null adapter also counts as 0.
        if ((adapter?.data?.size ?: 0) <= 0) {
            val refreshContainer: SwipeRefreshLayout = requireView().findViewById(R.id.swipeContainer)
            refreshContainer.isRefreshing = true
        }
    }

    fun loadData() {
        val courseManager =
            FacultyMemberCourseManager.getInstance(requireActivity().applicationContext)

        courseManager.loadCourses { errorMessage ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadCourses
            // The spinner is stopped before the result is checked, so it stops whether the load
            // succeeded or failed.
            val swipeContainer: SwipeRefreshLayout? = rootView!!.findViewById(R.id.swipeContainer)
            if (swipeContainer != null) {
                swipeContainer.isRefreshing = false
            }

            if (errorMessage == null) {
                if (null != adapter) {
                    adapter?.setNewData(
                        FacultyMemberCourseManager.getInstance(requireActivity().applicationContext).courses
                    )
                }
            } else {
                // On failure the list keeps its previous rows and only the error is shown.
                showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in setUpUI, so broadcasts stop reaching this fragment once
        // it is destroyed.
        LocalBroadcastManager.getInstance(requireContext().applicationContext)
            .unregisterReceiver(mMessageReceiver)
        super.onDestroy()
    }

    companion object {
        /**
         * Use this instead of the bare constructor so the mode is set before setUpUI reads it.
         */
        fun newInstance(isCourseSelectionOnly: Boolean): FacultyMemberCoursesFragment {
            val fragment = FacultyMemberCoursesFragment()
            fragment.isCourseSelectionOnly = isCourseSelectionOnly
            return fragment
        }
    }
}
