/*
 * Shows one course's materials to a student as a list that mirrors the CourseMaterialManager
 * singleton's cached courseMaterial list. setUpUI wires the screen, builds the adapter from that
 * cache, then calls loadData. loadData, editItem and deletItem each call the manager and, when the
 * error passed back is null, refill the adapter from the manager's list rather than from anything
 * the callback hands over. A tap opens the item in MaterialItemViewerFragment, and a long press
 * offers to share its URL.
 */
package com.valnoren.fastattendance.facultymember.material

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.CourseMaterialManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.material.adapters.StudentMaterialListRecyclerViewAdapter

import io.swagger.client.model.CourseMaterialItemInputModel
import io.swagger.client.model.CourseMaterialItemOutputModel
import io.swagger.client.model.StudentCourseViewModel

import java.io.File

class StudentMaterialListFragment : BaseFragment() {

    /**
     * Its id selects which course's material is loaded; if it is still null when loadData runs,
     * the manager is asked for id 0.
     */
    var course : StudentCourseViewModel? = null

    /**
     * Created in setUpUI; until then the ?. calls made on it do nothing.
     */
    var adapter: StudentMaterialListRecyclerViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the faculty member material layout, so setUpUI has to hide the controls this
        // screen does not offer.
        return inflateRootView(R.layout.fragment_faculty_member_material_list, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        // Hides the layout's add button, so this screen offers no way to add material.
        requireView().findViewById<ImageButton>(R.id.addButton)?.visibility = View.GONE

        // Starts from whatever the manager already holds, so cached items show while the reload
        // below is still running.
        this.adapter = StudentMaterialListRecyclerViewAdapter(CourseMaterialManager.getInstance(context!!.applicationContext).courseMaterial)

        this.adapter?.setOnItemClickListener { adapter, view, position ->
            val item = adapter.data[position] as CourseMaterialItemOutputModel
            val fragment = MaterialItemViewerFragment()
            fragment.item = item
            fragmentNavigation?.pushFragment(fragment)
        }

        this.adapter?.setOnItemLongClickListener { adapter, view, position ->

            val item = adapter.data[position] as CourseMaterialItemOutputModel

            // Index 0 is share and index 1 is cancel; only option 0 acts, so cancel simply closes
            // the dialog.
            val items = arrayOf<CharSequence>(resources.getString(R.string.share), resources.getString(R.string.cancel))

            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(getString(R.string.deleteBroadcast))
            builder.setItems(items) { dialog, option ->
                if (option == 0) {
                    shareUrl(item)
                }
            }
            builder.show()

            // Consumes the long press, so the row's click does not also open the viewer.
            true
        }

        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.adapter = this.adapter
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Tells the RecyclerView that changes to its items do not change its own size.
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.setHasFixedSize(true)
        // Keeps up to 20 off-screen rows bound, so scrolling back to them does not rebind them.
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.setItemViewCacheSize(20)
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.isDrawingCacheEnabled = true
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
            loadData()
        }

        // Turns the spinner on before the first load; the loadData callback turns it off whether
        // the load succeeds or fails.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = true

        loadData()
    }

    fun loadData() {
        // Used both by the first load and by each swipe-to-refresh; the result is read from the
        // manager in the callback.
        CourseMaterialManager.getInstance(context!!.applicationContext).loadCourseMaterial(this.course?.id ?: 0) { errorMessage ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadCourseMaterial
            rootView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.isRefreshing = false
            if (errorMessage == null) {
                // Re-reads the manager's list, which the load has just replaced.
                this.adapter?.setNewData(CourseMaterialManager.getInstance(context!!.applicationContext).courseMaterial)
            } else {
                showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

    /**
     * Opens a dialog prefilled with the item's title and, on update, sends the new text and the
     * item's id. Empty text is sent unchanged, and a null item sends a null itemId.
     */
    fun editItem(item: CourseMaterialItemOutputModel?) {
        val editText = EditText(context)
        editText.setText(item?.title)
        editText.hint = getString(R.string.enterFileName)

        AlertDialog.Builder(context!!)
            .setTitle(getString(R.string.editChatGroup))
            .setMessage(getString(R.string.enterNewChatGroupName))
            .setView(editText)
            .setPositiveButton(getString(R.string.update)) { dialog, _ ->
                val name = editText.text.toString()
                val inputModel = CourseMaterialItemInputModel()
                inputModel.title = name
                inputModel.itemId = item?.id

                showProgressHudWithStatus(getString(R.string.updating))

                CourseMaterialManager.getInstance(context!!.applicationContext).updateMaterialItem(inputModel) { error ->
                    dismissProgressHud()
                    if (error == null) {
                        this.adapter?.setNewData(CourseMaterialManager.getInstance(context!!.applicationContext).courseMaterial)
                        showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
                    } else {
                        showProgressHudErrorWithStatus(error)
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> }
            .show()
    }

    /**
     * Deletes at once, with no confirmation step; a null item sends id 0 to the manager.
     */
    fun deletItem(item: CourseMaterialItemOutputModel?) {
        showProgressHudWithStatus(getString(R.string.deleting))
        CourseMaterialManager.getInstance(context!!.applicationContext).deleteMaterialItem(item?.id ?: 0) { error ->
            dismissProgressHud()
            if (error == null) {
                this.adapter?.setNewData(CourseMaterialManager.getInstance(context!!.applicationContext).courseMaterial)
                showProgressHudSuccessWithStatus(getString(R.string.deletedSuccessfully))
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    /**
     * Sends the item's title as the subject and its URL as plain text through the system chooser;
     * a null item leaves both extras null.
     */
    fun shareUrl(item: CourseMaterialItemOutputModel?) {
        val url = item?.url
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item?.title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(shareIntent, this.resources.getString(R.string.shareMaterialUlr)))
    }

    /**
     * Derives a file name from the URL with URLUtil.guessFileName, passing no content disposition
     * or MIME type, and looks for that name in the app's cache directory. For example,
     * ".../files/notes.pdf" gives "notes.pdf". A null URL returns false without touching storage.
     */
    fun fileExists(urlString: String?): Boolean {
        if (urlString != null) {
            val filename = URLUtil.guessFileName(urlString, null, null)

            val dir = context!!.cacheDir
            val file = File(dir, filename)
            return file.exists()
        }
        return false

    }
}
