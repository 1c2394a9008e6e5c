/*
 * Shows one course material item and keeps a local copy of its file in the app cache directory,
 * named by the filename guessed from the item's URL. setUpUI wires the back, share and open
 * buttons and then starts download at once. download and getFileIfExists work out the same cache
 * path from the URL, which is what lets a later visit skip the network. The open button stays
 * hidden until that cached file exists. item must be set before the view is built.
 */
package com.valnoren.fastattendance.facultymember.material

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.FileOpen

import io.swagger.client.model.CourseMaterialItemOutputModel

import java.io.File

class MaterialItemViewerFragment : BaseFragment() {

    /**
     * The item's url is both the download source and the key for the cache file. Its title is used
     * only when sharing.
     */
    var item: CourseMaterialItemOutputModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
            R.layout.fragment_material_item_viewer,
            inflater,
            container,
            savedInstanceState
        )
    }

    override fun setUpUI() {

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<ImageButton>(R.id.shareButton)?.setOnClickListener {
            shareUrl(item)
        }

        requireView().findViewById<Button>(R.id.openButton)?.setOnClickListener {

            // Opening looks the file up in the cache again rather than keeping the downloaded
            // File. The button only becomes visible once that file exists.
            val file = getFileIfExists(item?.url)
            openFile(file)
        }

        download(item?.url)
    }

    fun download(url: String?) {
        // Already in the cache: no download needed
        if (getFileIfExists(url) != null) {
            requireView().findViewById<Button>(R.id.openButton)?.visibility = View.VISIBLE
            return
        }

        // This name has to match what getFileIfExists works out, or a finished download would
        // never be found as cached.
        val filename = URLUtil.guessFileName(url, null, null)
        val file = File(context!!.cacheDir, filename)

        // While the file is loading, the hud and the progress bar are shown and the open button is
        // hidden.
        showProgressHudWithStatus(getString(R.string.pleaseWait))

        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.openButton)?.visibility = View.GONE

        // Ion writes the response straight into the cache file and drives the progress bar. The
        // progress callback only prints the byte counts.
        Ion.with(context).load(url)
            .progressBar(requireView().findViewById<ProgressBar>(R.id.progressBar))
            .progress { downloaded, total ->
                println("$downloaded / $total")
            }
            .write(file)
            .setCallback(FutureCallback { e, _ ->
                // A download broken off part way must not stay as the file a later visit takes as cached.
                if (e != null) file.delete()

                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@FutureCallback
                // The context check has just passed, so rootView is used here instead of
                // requireView.
                rootView!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                if (e == null) {
                    rootView!!.findViewById<Button>(R.id.openButton)?.visibility = View.VISIBLE
                } else {
                    // On failure the open button stays hidden, and a null message shows as an
                    // empty error.
                    showProgressHudErrorWithStatus(e.message ?: "")
                }
            })
    }

    fun openFile(file: File?) {
        try {
            // Any exception from opening the file is shown as an error in the hud instead of being
            // thrown.
            FileOpen.openFile(this.activity, file)
        } catch (e: Exception) {
            showProgressHudErrorWithStatus(e.message ?: "Error")
        }
    }

    /**
     * Shares the link as plain text with the title as subject, through a system chooser, not the
     * downloaded file.
     */
    fun shareUrl(item: CourseMaterialItemOutputModel?) {
        val url = item?.url
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"

        share.putExtra(Intent.EXTRA_SUBJECT, item?.title)
        share.putExtra(Intent.EXTRA_TEXT, url)

        startActivity(Intent.createChooser(share, resources.getString(R.string.shareMaterialUlr)))
    }

    /**
     * Returns the cached file only if it is already on disk. A null URL or a missing file gives
     * null.
     */
    fun getFileIfExists(urlString: String?): File? {
        if (urlString != null) {
            val filename = URLUtil.guessFileName(urlString, null, null)
            val file = File(context!!.cacheDir, filename)
            if (file.exists()) {
                return file
            }
        }
        return null
    }
}
