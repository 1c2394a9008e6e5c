package com.valnoren.fastattendance.shared.events

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.EventManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.stfalcon.frescoimageviewer.ImageViewer

import io.swagger.client.model.EventViewModel

/**
 * Shows event, which is set before the fragment is pushed; missing fields leave their views
 * blank.
 */
class EventDetailFragment : BaseFragment() {

    var event: EventViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_book_detail, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // Create or get an instance on EventManager
        val appContext: Context = context!!.applicationContext
        val eventManager: EventManager = EventManager.getInstance(appContext)

        // A missing id is sent as 0; every view below is filled from event, not from this result.
        eventManager.getEventById(event?.id ?: 0L) { _, _ ->
        }

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<TextView>(R.id.postTitleTextView)?.text = event?.title

        requireView().findViewById<TextView>(R.id.bodyTextView)?.text = event?.body

        requireView().findViewById<TextView>(R.id.fromUserTextView)?.text = event?.userDisplayName

        // Without ?. before toString, a null event or count prints as "null".
        requireView().findViewById<TextView>(R.id.numberOfViewsTextView)?.text = event?.numberOfViews.toString()

        val dateString = event?.createdAt?.toString("EEE, d MMM yyyy HH:mm:ss")

        requireView().findViewById<TextView>(R.id.dateTextView)?.text = dateString

        // Both branches set the button's visibility, so it matches whether an image URL exists.
        if (event?.imageUrl != null) {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.setOnClickListener {

                // Runs on click, so event is read again here; the URL must still be non-null then.
                val images = arrayOf<String>(
                        event?.imageUrl!!
                )
                // Reuses the QR code overlay; its first child is the share button, which is hidden
                // here.
                val overlayView = View.inflate(context, R.layout.overlay_qr_code, null) as LinearLayout
                val shareButton: View = overlayView.getChildAt(0)
                shareButton.visibility = View.GONE
                ImageViewer.Builder(context, images).setOverlayView(overlayView).setStartPosition(0).show()
            }
        }
        else {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.GONE
        }

        requireView().findViewById<Button>(R.id.privateMessagesButton)?.setOnClickListener {
            val eventsPrivateThreadDetailFragment: EventsPrivateThreadDetailFragment = EventsPrivateThreadDetailFragment()
            // The thread screen gets the same event object.
            eventsPrivateThreadDetailFragment.event = event
            fragmentNavigation?.pushFragment(eventsPrivateThreadDetailFragment)
        }
    }
}
