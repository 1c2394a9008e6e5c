/*
 * Shows one poll to a student: it fetches the poll by pollId, fills in the description, date,
 * attachment button, vote total and option list, and lets the student vote by tapping an option.
 * setUpUI first starts marking the matching activity seen and refreshing the course title, then
 * builds the adapter, wires the vote handler and calls loadData. loadData fetches the poll and
 * passes it to prepareUi, which also runs again after every refresh or successful vote. pollId and
 * course are read inside setUpUI, so they need to be set before it runs.
 */
package com.valnoren.fastattendance.student.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.ActivitiesManager
import com.valnoren.fastattendance.managers.student.StudentCourseManager
import com.valnoren.fastattendance.managers.student.StudentPollManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.poll.adapters.StudentPollOptionRecyclerViewAdapter
import com.stfalcon.frescoimageviewer.ImageViewer

import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.PollOptionOutputModel
import io.swagger.client.model.PollOutputModel
import io.swagger.client.model.StudentCourseViewModel
import io.swagger.client.model.VoteInputModel

class StudentPollDetailFragment :BaseFragment() {

    /**
     * Created in setUpUI with an empty list; prepareUi later pushes the poll, the vote total and
     * the options into it.
     */
    var adapter: StudentPollOptionRecyclerViewAdapter? = null
    var course: StudentCourseViewModel? = null
    /**
     * Used both for getPollDetail and for the POLL activity lookup in updateSeen; it stays 0 until
     * a caller sets it.
     */
    var pollId : Long = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(R.layout.fragment_student_poll_detail, inflater, container, savedInstanceState)
    }

    /**
     * updateSeen and loadCourse only start async calls, so the title set here shows the current
     * course at once and may be replaced when loadCourse answers.
     */
    override fun setUpUI() {

        updateSeen()
        loadCourse()
        this.requireView().findViewById<TextView>(R.id.courseTitleTextView)?.also {
            it.text = course?.title
        }
        this.requireView().findViewById<ImageButton>(R.id.refreshButton)?.also {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    loadData()
                }

            })
        }
        this.requireView().findViewById<ImageView>(R.id.backBarButton)?.also {
            it.setOnClickListener (object  : View.OnClickListener {
                override fun onClick(v: View?) {
                    fragmentNavigation?.popFragment()
                }

            })
        }


        adapter = StudentPollOptionRecyclerViewAdapter(ArrayList())
        this.requireView().findViewById<RecyclerView>(R.id.pollOptionsRecyclerView )?.also {
            it.setAdapter(adapter)
        }

        // Tapping an option sends a VoteInputModel holding that option's id. On success the poll
        // is fetched again so the counts refresh; on failure the server message is shown.
        // prepareUi replaces this listener when the poll is closed.
        adapter?.setOnItemClickListener { adapter, view, position ->
            val option = adapter.data[position] as PollOptionOutputModel
            val model = VoteInputModel()
            model.pollOptionId = option.id

            this@StudentPollDetailFragment.showProgressHudWithStatus(this@StudentPollDetailFragment.context!!.getString(R.string.updating))
            StudentPollManager.getInstance(this@StudentPollDetailFragment.context!!.applicationContext).vote(model) {
                errorMessage ->
                this@StudentPollDetailFragment.dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (this@StudentPollDetailFragment.context == null) return@vote
                if( errorMessage == null ){
                    this@StudentPollDetailFragment.loadData()
                }else{
                    this@StudentPollDetailFragment.showProgressHudErrorWithStatus(errorMessage)
                }
            }
        }


        // The options are laid out in a vertical list; this runs after the adapter is attached and
        // before the first loadData.
        this.requireView().findViewById<RecyclerView>(R.id.pollOptionsRecyclerView).layoutManager = LinearLayoutManager(context , LinearLayoutManager.VERTICAL , false)
        loadData()
    }

    fun loadData(){

        // The progress hud is dismissed in the callback on both success and error, and before the
        // view check, so it does not stay up after the screen goes away.
        this.showProgressHudWithStatus(this.context!!.getString(R.string.loading))
        StudentPollManager.getInstance(activity!!.applicationContext).getPollDetail(pollId) {
            poll, errorMessage ->
            this.dismissProgressHud()
            // The screen may be gone by the time the answer comes.
            if (view == null) return@getPollDetail
            if (errorMessage == null){
                prepareUi(poll)
            }else{
                this.showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

    /**
     * The poll may be null; the null-safe calls then leave the texts blank, hide the attachment
     * and count rows, and give the adapter a total of 0.
     */
    fun prepareUi(poll : PollOutputModel?){

        // Only an explicit isOpen of false swaps the tap handler to show poll_ended instead of
        // voting; a null poll or a null isOpen keeps the vote handler.
        if (poll?.isOpen == false){
            adapter?.setOnItemClickListener { adapter, view, position ->
                this.showProgressHudErrorWithStatus(this.getString(R.string.poll_ended))
            }
        }

        adapter?.poll = poll

        this.requireView().findViewById<TextView>(R.id.descriptionTextView )?.also {
            it.text = poll?.description
        }

        this.requireView().findViewById<TextView>(R.id.sentDateTextView )?.also {
            it.text = poll?.createdAt?.toString("yyyy-MM-dd")
        }


        // The attachment button is visible only when there is at least one media item; a null list
        // counts as 0.
        if ( (poll?.meidaItems?.size ?: 0) > 0) {
            this.requireView().findViewById<Button>(R.id.viewAttachmentButton)?.also {
                it.visibility = View.VISIBLE
            }

            this.requireView().findViewById<Button>(R.id.viewAttachmentButton)?.also {
                it.setOnClickListener( object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Collects each item's mediaUrl and opens the viewer on the first image,
                        // with the overlay's first child hidden.
                        val picUrls = ArrayList<String>(poll?.meidaItems?.map { it.mediaUrl })
                        val overlayView = View.inflate(this@StudentPollDetailFragment.context, R.layout.overlay_qr_code, null) as LinearLayout
                        overlayView.getChildAt(0).visibility = View.GONE
                        ImageViewer.Builder(this@StudentPollDetailFragment.context, picUrls)
                                .setOverlayView(overlayView)
                                .setStartPosition(0)
                                .show()
                    }
                })
            }

        }else{
            this.requireView().findViewById<Button>(R.id.viewAttachmentButton)?.also {
                it.visibility = View.GONE
            }
        }

        // Sums each option's count: options with counts 3, 5 and 2 give 10. If the poll or its
        // options are null the result is null, so the text is blank and the adapter gets 0.
        val totalCount = poll?.options?.sumBy { it.count }?.toLong()
        this.requireView().findViewById<TextView>(R.id.numberOfVotesTextView )?.also {
            it.text = totalCount?.toString()
        }
        adapter?.totalCount =  totalCount ?: 0 
        adapter?.setNewData(poll?.options)


        // The vote-count row is shown when the poll is closed or allwaysShowResults is true;
        // otherwise it is hidden.
        if ( poll?.isOpen == false || poll?.allwaysShowResults == true){
            this.requireView().findViewById<LinearLayout>(R.id.numberOfVotesLinearLayout)?.also {
                it.visibility = View.VISIBLE
            }
        }else{
            this.requireView().findViewById<LinearLayout>(R.id.numberOfVotesLinearLayout)?.also {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Reloads the course list and replaces course with the entry that has the same id, then
     * refreshes the title. errorMessage is not read; if the list is null or has no match, the
     * current course and title stay as they are.
     */
    fun loadCourse(){
        val manager = StudentCourseManager.getInstance(this@StudentPollDetailFragment.context!!.applicationContext)
        manager.loadCourses { errorMessage  ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadCourses
            val courses = manager.courses ?: return@loadCourses
            val updatedCourse = courses.firstOrNull { it.id == this@StudentPollDetailFragment.course?.id } ?: return@loadCourses
            this@StudentPollDetailFragment.course = updatedCourse
            this@StudentPollDetailFragment.rootView!!.findViewById<TextView>(R.id.courseTitleTextView)?.also {
                it.text = this@StudentPollDetailFragment.course?.title
            }

        }
    }


    /**
     * Finds the POLL activity for pollId and marks it seen; if no such activity exists it returns
     * without a call, and the update's result is ignored.
     */
    fun updateSeen(){
        val activityManager = ActivitiesManager.getInstance(this@StudentPollDetailFragment.context!!.applicationContext)
        val shownActivity = activityManager.getActivity(pollId, ActivityOutputModel.TypeEnum.POLL) ?: return
        activityManager.updateSeenActivity(shownActivity.id){
            // Do nothing
        }
    }
}
