/*
 * Shows the students who voted for one poll option, with the option's text and vote count at the
 * top. setUpUI fills those labels from pollOption, attaches an empty adapter and starts loadData.
 * Each load or swipe refresh asks the poll manager for that option's votes and replaces the
 * adapter's rows with them.
 */
package com.valnoren.fastattendance.facultymember.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.poll.adapters.FacultyMemberStudentVoteRecyclerViewAdapter
import com.valnoren.fastattendance.managers.facultymember.FacultyMemberPollManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.PollOptionOutputModel

class FacultyMemberStudentVotesFragment : BaseFragment() {

    /**
     * Must be set before the screen is set up; if null, the labels stay empty and votes are
     * requested with id 0.
     */
    var pollOption: PollOptionOutputModel? = null
    var adapter: FacultyMemberStudentVoteRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_student_votes, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        view?.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        view?.findViewById<TextView>(R.id.optionTextView)?.text = pollOption?.text
        // The count is taken once from the passed option; refreshing the votes does not update it.
        view?.findViewById<TextView>(R.id.countTextView)?.text = pollOption?.count?.toString()

        // Starts empty, so the list shows nothing until the first fetch returns.
        adapter = FacultyMemberStudentVoteRecyclerViewAdapter(ArrayList())

        view?.findViewById<RecyclerView>(R.id.votesRecyclerView)?.adapter = adapter
        view?.findViewById<RecyclerView>(R.id.votesRecyclerView)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener { loadData() }

        // Started by hand for the first load; loadData's callback clears it whatever the outcome.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true
        loadData()
    }

    fun loadData() {
        // Votes come straight from the callback rather than from manager state; on error the old
        // rows stay and the message is shown.
        FacultyMemberPollManager.getInstance(context!!.applicationContext)
                .getVotes(pollOption?.id ?: 0L) { votes, errorMessage ->
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false

                    if (errorMessage == null) {
                        adapter?.setNewData(votes)
                    }
                    else {
                        showProgressHudErrorWithStatus(errorMessage)
                    }
                }
    }

}
