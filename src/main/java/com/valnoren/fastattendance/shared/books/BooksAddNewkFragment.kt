/*
 * Builds a form for a new post with a title, a description and an optional image chosen from the
 * gallery. The chosen image is kept in imageFile, which the picker result sets, the remove button
 * clears and the send button reads. onActivityResult hands the gallery result to EasyImage, which
 * calls onPhotosReturned with the picked files. Sending first checks that both texts are
 * non-empty, then shows a progress HUD and calls PostManager.sendPost. On success it closes the
 * screen, and on failure it shows the error text.
 */
package com.valnoren.fastattendance.shared.books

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
import com.valnoren.fastattendance.managers.PostManager
import com.valnoren.fastattendance.shared.BaseFragment
import java.io.File
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class BooksAddNewkFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_books_add_newk, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        requireView().findViewById<ImageView>(R.id.imageView)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // EasyImage passes the 0 given here back as the type argument of its callbacks.
                EasyImage.openGallery(this@BooksAddNewkFragment, 0)
            }

        })

        requireView().findViewById<Button>(R.id.removeButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With imageFile cleared, a later send posts without an image.
                this@BooksAddNewkFragment.imageFile = null
                // The add icon is the placeholder shown when no image is chosen.
                requireView().findViewById<ImageView>(R.id.imageView)?.setImageResource(R.drawable.addicon)

                requireView().findViewById<Button>(R.id.removeButton)?.visibility = View.GONE
            }

        })

        requireView().findViewById<Button>(R.id.sendButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val title = requireView().findViewById<EditText>(R.id.titleEditText)?.text?.toString()
                // If the field is missing, title is null and skips this check, and the send below
                // uses "" instead.
                if(title != null && title.isEmpty()) {
                    showProgressHudErrorWithStatus(getString(R.string.titleIsEmpty))
                    return
                }

                val body = requireView().findViewById<EditText>(R.id.descriptionEditText)?.text?.toString()
                if(body != null && body.isEmpty()) {
                    showProgressHudErrorWithStatus(getString(R.string.descriptionEmpty))
                    return
                }

                showProgressHudWithStatus(getString(R.string.sending))

                // The callback runs once the server answers, and dismissProgressHud runs whether
                // or not the send worked.
                PostManager.getInstance(context!!.applicationContext).sendPost(this@BooksAddNewkFragment.imageFile, title ?:"", body ?: "") { error ->
                    dismissProgressHud()
                    // The screen may be gone by the time the answer comes.
                    if (context == null) return@sendPost

                    // A null error means success, and any other value is the message shown to the
                    // user.
                    if(error == null) {
                        showProgressHudSuccessWithStatus(getString(R.string.sent))
                        fragmentNavigation?.popFragment()
                    } else {
                        showProgressHudErrorWithStatus(error)
                    }
                }
            }

        })
    }

    /**
     * Stays null until a picture is picked, and goes back to null when the remove button is
     * tapped.
     */
    var imageFile: File? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // EasyImage checks the request and result codes itself, so results that are not for the
        // picker go to none of these callbacks.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                e!!.printStackTrace()
            }

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                onPhotosReturned(imageFiles)
            }

            override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                // After a cancelled camera capture, the file EasyImage had prepared for the photo
                // is deleted.
                if (source == EasyImage.ImageSource.CAMERA) {
                    val photoFile = EasyImage.lastlyTakenButCanceledPhoto(activity!!)
                    photoFile?.delete()
                }
            }
        })

    }

    private fun onPhotosReturned(returnedPhotos: List<File>) {
        // Only the first picked file is kept, and an empty list sets imageFile to null and leaves
        // the preview as it was.
        imageFile = returnedPhotos.firstOrNull()

        if(imageFile != null) {
            requireView().findViewById<ImageView>(R.id.imageView)?.setImageURI(Uri.fromFile(imageFile))
        }

        requireView().findViewById<Button>(R.id.removeButton)?.visibility = View.VISIBLE
    }
}
