/*
 * Lets the user compose a post from a title, a description and an optional image. setUpUI wires
 * the image, remove and send buttons. openGallery starts a picker whose result comes back through
 * onActivityResult to EasyImage, and EasyImage then hands the picked files to onPhotosReturned.
 * imageFile is the only state shared by the picker path, the remove button and the send path:
 * picking sets it, removing clears it, and sending reads whatever it holds at that moment.
 * sendPost reports back through a callback with a null error on success, after which the screen
 * pops itself.
 */
package com.valnoren.fastattendance.shared.events

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.EventManager
import com.valnoren.fastattendance.shared.BaseFragment

import java.io.File

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class EventsAddNewkFragment : BaseFragment() {

    /**
     * Null means the post is sent without an image.
     */
    var imageFile: File? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_books_add_newk, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        requireView().findViewById<ImageView>(R.id.imageView)?.setOnClickListener {
            // Open gallery to get the image
            EasyImage.openGallery(this@EventsAddNewkFragment, 0)
        }
        // This undoes onPhotosReturned by restoring the placeholder icon and hiding the button
        // itself.
        requireView().findViewById<Button>(R.id.removeButton)?.setOnClickListener {
            imageFile = null
            requireView().findViewById<ImageView>(R.id.imageView)?.setImageResource(R.drawable.addicon)
            requireView().findViewById<Button>(R.id.removeButton)?.visibility = View.GONE
        }
        requireView().findViewById<Button>(R.id.sendButton)?.setOnClickListener {
            val title = requireView().findViewById<EditText>(R.id.titleEditText)?.text?.toString()
            // Only an empty string stops the send. A null title, which happens when the view is
            // not found, passes through and is sent as "".
            if (title != null && title.isEmpty()) {
                showProgressHudErrorWithStatus(getString(R.string.titleIsEmpty))
                return@setOnClickListener
            }
            val description = requireView().findViewById<EditText>(R.id.descriptionEditText)?.text?.toString()
            if (description != null && description.isEmpty()) {
                showProgressHudErrorWithStatus(getString(R.string.descriptionEmpty))
                return@setOnClickListener
            }

            // The HUD stays up until the callback dismisses it, whatever the outcome.
            showProgressHudWithStatus(getString(R.string.sending))

            val appContext: Context = context!!.applicationContext

            // Create or get an instance on EventManager
            val eventManager: EventManager = EventManager.getInstance(appContext)

            // imageFile is read when the button is clicked, so a later pick or removal does not
            // affect a send that is already running.
            eventManager.sendPost(imageFile, title ?: "", description ?: "") { error ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@sendPost
                if (error == null) {
                    showProgressHudSuccessWithStatus(getString(R.string.sent))
                    fragmentNavigation?.popFragment()
                }
                else {
                    showProgressHudErrorWithStatus(error)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // EasyImage decides whether this result belongs to its picker and, if so, calls one of the
        // callbacks below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {

                override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                    e!!.printStackTrace()
                }

                override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                    onPhotosReturned(imageFiles)
                }

                // Only a cancelled camera capture leaves a file behind to delete; gallery picks
                // create none.
                override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                    //Cancel handling, you might wanna remove taken photo if it was canceled
                    if (source === EasyImage.ImageSource.CAMERA) {
                        val photoFile = EasyImage.lastlyTakenButCanceledPhoto(activity!!)
                        photoFile?.delete()
                    }
                }
            }
        )
    }

    private fun onPhotosReturned(returnedPhotos: List<File>) {
        // Only the first picked file is kept. An empty list sets imageFile to null, so the preview
        // is left as it was.
        imageFile = returnedPhotos.firstOrNull()

        imageFile?.let { requireView().findViewById<ImageView>(R.id.imageView)?.setImageURI(Uri.fromFile(it)) }

        // The remove button is shown even when the list was empty and nothing was set.
        requireView().findViewById<Button>(R.id.removeButton)?.visibility = View.VISIBLE
    }

}
