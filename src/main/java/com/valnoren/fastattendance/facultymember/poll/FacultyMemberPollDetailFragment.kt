/*
 * Shows one poll to a faculty member and lets them open or close it and choose whether results are
 * always shown. setUpUI wires the buttons and the option list, then calls loadData, which fetches
 * the poll by pollId and passes it to prepareUi to fill the views. Flipping either switch calls
 * onCheckedChanged, which sends an update holding only that switch's new value and flips the
 * switch back if the update fails. Tapping an option pushes a screen of the student votes for that
 * option.
 */
package com.valnoren.fastattendance.facultymember.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.poll.adapters.FacultyMemberPollOptionRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberPollManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.stfalcon.frescoimageviewer.ImageViewer

import io.swagger.client.model.FacultyMemberCourseViewModel
import io.swagger.client.model.PollOptionOutputModel
import io.swagger.client.model.PollOutputModel
import io.swagger.client.model.UpdatePollInputModel

class FacultyMemberPollDetailFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {
    /**
     * Used both to fetch the poll and in every update request. It must be set before the fragment
     * is shown, because the default of 0 is sent as is.
     */
    var pollId: Long = 0
    var adapter: FacultyMemberPollOptionRecyclerViewAdapter? = null
    var course: FacultyMemberCourseViewModel? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return this.inflateRootView(R.layout.fragment_faculty_member_poll_detail, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        requireView().findViewById<TextView>(R.id.courseTitleTextView)?.text = course?.title

        this.requireView().findViewById<ImageButton>(R.id.refreshButton)?.setOnClickListener { loadData() }

        this.requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            this.fragmentNavigation?.popFragment()
        }

        // Starts empty. prepareUi fills it once the poll has loaded.
        adapter = FacultyMemberPollOptionRecyclerViewAdapter(mutableListOf())

        requireView().findViewById<RecyclerView>(R.id.pollOptionsRecyclerView)?.adapter = adapter

        // The item data is cast to PollOptionOutputModel, so the adapter must only ever hold poll
        // options.
        adapter?.setOnItemClickListener { adapter, view, position ->
            val pollOption = adapter.data[position] as PollOptionOutputModel
            val studentVotesFragment = FacultyMemberStudentVotesFragment()
            studentVotesFragment.pollOption = pollOption
            this.fragmentNavigation?.pushFragment(studentVotesFragment)
        }

        requireView().findViewById<RecyclerView>(R.id.pollOptionsRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Runs last, after the adapter exists, because prepareUi writes into it.
        loadData()
    }

    fun loadData() {
        showProgressHudWithStatus(requireContext().getString(R.string.loading))

        // The refresh button also calls this method, so prepareUi can run many times on the same
        // views.
        FacultyMemberPollManager.getInstance(requireActivity().applicationContext).getPollDetail(this.pollId) { poll, error ->
            dismissProgressHud()

            if (error == null) {
                // poll may still be null here. prepareUi treats a null poll as empty fields,
                // switches turned off and no votes.
                prepareUi(poll)
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    fun prepareUi(poll: PollOutputModel?) {
        // Listeners are removed before the switches are set from server data. Otherwise setting
        // isChecked would fire onCheckedChanged and send an update the user never asked for.
        requireView().findViewById<Switch>(R.id.pollSwitch)?.setOnCheckedChangeListener(null)
        requireView().findViewById<Switch>(R.id.showPollResultsSwitch)?.setOnCheckedChangeListener(null)

        requireView().findViewById<TextView>(R.id.descriptionTextView)?.text = poll?.description
        requireView().findViewById<TextView>(R.id.sentDateTextView)?.text =
            poll?.createdAt?.toString("yyyy-MM-dd")
        requireView().findViewById<Switch>(R.id.pollSwitch)?.isChecked = poll?.isOpen ?: false
        requireView().findViewById<Switch>(R.id.showPollResultsSwitch)?.isChecked =
            poll?.allwaysShowResults ?: false

        // The attachment button is shown only when the poll has at least one media item. With a
        // null list or an empty list it stays hidden.
        val mediaItemsCount = poll?.meidaItems?.size ?: 0

        if (mediaItemsCount > 0) {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.VISIBLE

            requireView().findViewById<Button>(R.id.viewAttachmentButton)
                ?.setOnClickListener {
                    // Only the media URLs are given to the image viewer, in list order, and the
                    // viewer opens at the first one.
                    val images = ArrayList(poll?.meidaItems?.map { it.mediaUrl }.orEmpty())

                    val overlayView = View.inflate(
                        context,
                        R.layout.overlay_qr_code,
                        null
                    ) as LinearLayout

                    // The overlay layout's first child is hidden, so only its other children
                    // appear over the images.
                    val topView = overlayView.getChildAt(0)
                    topView.visibility = View.GONE

                    ImageViewer.Builder(context, images)
                        .setOverlayView(overlayView)
                        .setStartPosition(0)
                        .show()
                }

        } else {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.GONE
        }

        // Sums the vote counts of all options, so counts of 3, 5 and 2 give 10. If options is null
        // the total is null, the votes label is set to null, and the adapter total falls back to
        // 0.
        val numberOfVotes: Long? = poll?.options?.sumOf { it.count }?.toLong()

        requireView().findViewById<TextView>(R.id.numberOfVotesTextView)?.text = numberOfVotes?.toString()

        // The total is set before the new options are given to the adapter, so it is already
        // current when the rows are bound again.
        adapter?.totalCount = numberOfVotes ?: 0L

        adapter?.setNewData(poll?.options)

        // Listeners are attached again only after both switches hold the server's values.
        requireView().findViewById<Switch>(R.id.pollSwitch)?.setOnCheckedChangeListener(this)
        requireView().findViewById<Switch>(R.id.showPollResultsSwitch)
            ?.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only the field for the switch that changed is set, so the other setting is left out of
        // the request.
        val request = UpdatePollInputModel()
        request.pollId = pollId

        // The listener is shared by both switches, so the changed switch is identified by
        // comparing it with each one.
        if (buttonView == requireView().findViewById<Switch>(R.id.pollSwitch)){
            request.isOpen = requireView().findViewById<Switch>(R.id.pollSwitch)?.isChecked
        } else if (buttonView == requireView().findViewById<Switch>(R.id.showPollResultsSwitch)) {
            request.allwaysShowResults = requireView().findViewById<Switch>(R.id.showPollResultsSwitch)?.isChecked

        }

        showProgressHudWithStatus(requireContext().getString(R.string.updating))

        FacultyMemberPollManager.getInstance(requireActivity().applicationContext).updatePoll(request)
        { error ->
            dismissProgressHud()

            if (error == null) {
                showProgressHudSuccessWithStatus(requireContext().getString(R.string.updatedSuccessfully))
            } else {
                showProgressHudErrorWithStatus(error)

                // Revert the switch without triggering another update
                buttonView?.setOnCheckedChangeListener(null)

                // Inverts the switch's current state, which puts back the value it had before the
                // user's change.
                buttonView?.isChecked = !(buttonView?.isChecked ?: false)


                buttonView?.setOnCheckedChangeListener(this)
            }
        }
    }
}
