/*
 * Shows one post held in book, sends a request for it by id, and fills the title, body, author,
 * view count and date into the layout. The attachment button appears only when the post has an
 * image URL and opens it full screen. The private messages button is hidden when the author is the
 * signed-in user, and otherwise pushes a private thread screen for the same post. book must be set
 * before setUpUI runs, since every field is read from it then.
 */
package com.valnoren.fastattendance.shared.books

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.PostManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.stfalcon.frescoimageviewer.ImageViewer
import io.swagger.client.model.PostViewModel

class BookDetailFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_book_detail, inflater, container, savedInstanceState)
    }

    var book: PostViewModel? = null

    override fun setUpUI() {
        // With no book the request still goes out, using id 0.
        val postId = book?.id ?: 0L
        // The fetched post is not used here; the request only registers the view
        PostManager.getInstance(context!!.applicationContext).getPostById(postId) { _, _ -> }

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                fragmentNavigation?.popFragment()
            }

        })

        requireView().findViewById<TextView>(R.id.postTitleTextView)?.text = book?.title
        requireView().findViewById<TextView>(R.id.bodyTextView)?.text = book?.body
        requireView().findViewById<TextView>(R.id.fromUserTextView)?.text = book?.userDisplayName
        requireView().findViewById<TextView>(R.id.numberOfViewsTextView)?.text = book?.numberOfViews.toString()
        // The pattern gives the short weekday, day, short month, four-digit year and 24-hour time;
        // a missing book or creation time leaves the date view with null text.
        val dateText = book?.createdAt?.toString("EEE, d MMM yyyy HH:mm:ss")
        requireView().findViewById<TextView>(R.id.dateTextView)?.text = dateText

        // The button's visibility is set in both branches, so its layout default does not matter.
        if(book?.imageUrl != null) {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // This reads book again when tapped, so it relies on book still having an
                    // image URL at that point.
                    val images = arrayOf(book?.imageUrl!!)

                    val overlayView = View.inflate(context, R.layout.overlay_qr_code, null) as LinearLayout

                    // The overlay's first child is hidden and the rest of the overlay is kept.
                    val textView = overlayView.getChildAt(0)
                    textView.visibility = View.GONE

                    val builderTemp = ImageViewer.Builder(context, images)

                    // There is only one image, so the viewer opens at index 0.
                    builderTemp.setOverlayView(overlayView).setStartPosition(0)
                            .show();
                }

            })
        } else {
            requireView().findViewById<Button>(R.id.viewAttachmentButton)?.visibility = View.GONE
        }

        val fromUserId = book?.userId
        val currentUserId = AuthUserManager.getInstance(context!!.applicationContext).currentUser?.userId
        // Two null ids also compare equal, so with no book and no signed-in user the button is
        // hidden too.
        if(fromUserId == currentUserId) {
            requireView().findViewById<Button>(R.id.privateMessagesButton).visibility = View.GONE
        }
        // The listener is attached even when the button was hidden above.
        requireView().findViewById<Button>(R.id.privateMessagesButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val privateChatVC = BooksPrivateThreadDetailFragment()
                // The thread screen gets the same post object.
                privateChatVC.book = book

                fragmentNavigation?.pushFragment(privateChatVC)
            }

        })
    }
}
