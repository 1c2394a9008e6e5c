/*
 * Shows a faculty member the material items of one course in a list, and lets them add, open,
 * edit, share or delete items. setUpUI wires the buttons, builds the adapter from the list that
 * CourseMaterialManager already holds, configures the RecyclerView and pull-to-refresh, then
 * starts a load. The load, update and delete callbacks do not pass data back. Each one re-reads
 * the manager's courseMaterial list and hands it to the adapter through setNewData, so the
 * manager's shared list decides what the screen shows.
 */
package com.valnoren.fastattendance.facultymember.material

import android.content.DialogInterface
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

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.material.adapters.FacultyMemberMaterialListRecyclerViewAdapter
import com.valnoren.fastattendance.managers.CourseMaterialManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.CourseMaterialItemInputModel
import io.swagger.client.model.CourseMaterialItemOutputModel
import io.swagger.client.model.FacultyMemberCourseViewModel

import java.io.File

class FacultyMemberMaterialListFragment : BaseFragment() {

    //region Properties

    var adapter: FacultyMemberMaterialListRecyclerViewAdapter? = null
    /**
     * Set by the screen that pushes this one. Its id selects which material loadData fetches, with
     * 0 sent when it is null, and the same object is handed to the create screen.
     */
    var course: FacultyMemberCourseViewModel? = null

    //endregion

    //region Life-cycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflateRootView(R.layout.fragment_faculty_member_material_list, inflater, container, savedInstanceState)

    //endregion

    //region UI

    override fun setUpUI() {

        val backBarButton = requireView().findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Leaves this screen. Nothing happens if fragmentNavigation is null.
                fragmentNavigation?.popFragment()
            }
        })

        val addButton = requireView().findViewById<ImageButton>(R.id.addButton)
        addButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val fragment = FacultyMemberCreateMaterialItemFragment()
                // The create screen gets the same course object as this list.
                fragment.course = course
                fragmentNavigation?.pushFragment(fragment)
            }
        })

        // The adapter starts with whatever list the manager holds right now, so cached items can
        // appear before loadData answers. The !! throws if the fragment is detached or getInstance
        // returns null.
        adapter = FacultyMemberMaterialListRecyclerViewAdapter(CourseMaterialManager.getInstance(context!!.applicationContext)!!.courseMaterial)

        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int) {
                // The position indexes the adapter's current data, which setNewData fills with
                // CourseMaterialItemOutputModel lists.
                val material = adapter.data.get(position) as CourseMaterialItemOutputModel

                val fragment = MaterialItemViewerFragment()
                fragment.item = material
                fragmentNavigation?.pushFragment(fragment)
            }
        })

        adapter?.setOnItemLongClickListener(object : BaseQuickAdapter.OnItemLongClickListener {
            override fun onItemLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int): Boolean {
                val material = adapter.data.get(position) as CourseMaterialItemOutputModel
                // Option order: 0 = edit, 1 = share, 2 = delete, 3 = cancel
                val dialogItems = arrayOf<CharSequence>(resources.getString(R.string.edit), resources.getString(R.string.share), resources.getString(R.string.delete), resources.getString(R.string.cancel))
                val dialogBuilder = AlertDialog.Builder(activity!!)
                dialogBuilder.setTitle(getString(R.string.deleteBroadcast))
                dialogBuilder.setItems(dialogItems, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, option: Int) {
                        // Option 3 (cancel) matches no branch, so choosing it only closes the
                        // dialog.
                        if (option == 0) {
                            editItem(material)
                        } else if (option == 1) {
                            shareUrl(material)
                        } else if (option == 2) {
                            deletItem(material)
                        }
                    }
                })
                dialogBuilder.show()
                // Consumes the long press, so the row's click does not also open the viewer.
                return true
            }
        })

        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip a relayout of itself.
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.setHasFixedSize(true)
        // Keeps up to 20 off-screen rows bound, so they are not rebound when scrolled back into
        // view.
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.setItemViewCacheSize(20)
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.isDrawingCacheEnabled = true
        requireView().findViewById<RecyclerView>(R.id.courseMaterialRecyclerView)?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData()
            }
        })
        // The spinner shows before the first load, and the load's callback clears it on success
        // and on failure alike.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.isRefreshing = true

        loadData()
    }

    //endregion

    //region Data

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back from a screen pushed on top, the material loads again, so an item added there shows.
        val returning = viewIsCreated
        // The flag is read before the base call, so returning holds the value it had before this
        // view was created.
        super.onViewCreated(view, savedInstanceState)
        if (returning) loadData()
    }

    fun loadData() {

        // The callback gets null on success or an error message on failure. On success the
        // manager's courseMaterial now holds the fetched items.
        CourseMaterialManager.getInstance(context!!.applicationContext)!!.loadCourseMaterial(course?.id ?: 0) { errorMessage: String? ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadCourseMaterial
            // Uses rootView instead of requireView, so a view that is already gone yields null and
            // nothing throws.
            rootView?.findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.isRefreshing = false
            if (errorMessage == null) {
                // Hands the adapter the manager's list again, because the callback itself carries
                // no items.
                adapter?.setNewData(CourseMaterialManager.getInstance(context!!.applicationContext)!!.courseMaterial as List<CourseMaterialItemOutputModel?>?)
            } else {
                showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

    //endregion

    //region Edit item

    fun editItem(item: CourseMaterialItemOutputModel?) {

        // The field starts with the item's current title, so the user edits it rather than
        // retyping it.
        val edittext = EditText(context)
        edittext.setText(item?.title)
        edittext.setHint(getString(R.string.enterFileName))

        AlertDialog.Builder(context!!)
                .setTitle(getString(R.string.editChatGroup))
                .setMessage(getString(R.string.enterNewChatGroupName))
                .setView(edittext)
                .setPositiveButton(getString(R.string.update)) { dialog, which ->
                    val newTitle = edittext.text.toString()
                    // The input model carries only the new title and the item's id. The text goes
                    // out unchecked, so an empty title is sent as it is.
                    val updateItem = CourseMaterialItemInputModel()
                    updateItem.title = newTitle
                    updateItem.itemId = item?.id

                    // The HUD stays up until the callback, which dismisses it before showing the
                    // success or error status.
                    showProgressHudWithStatus(getString(R.string.updating))
                    CourseMaterialManager.getInstance(context!!.applicationContext)!!.updateMaterialItem(updateItem) { error: String? ->
                        dismissProgressHud()
                        if (error == null) {
                            // Redraws from the manager's list, which is expected to hold the
                            // updated item once the call succeeds.
                            adapter?.setNewData(CourseMaterialManager.getInstance(context!!.applicationContext)!!.courseMaterial as List<CourseMaterialItemOutputModel?>?)
                            showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
                        } else {
                            showProgressHudErrorWithStatus(error)
                        }
                    }
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which ->

                }
                .show()
    }

    //endregion

    //region Delete Item

    fun deletItem(item: CourseMaterialItemOutputModel?) {

        // Deletion starts straight from the menu choice, with no confirmation step. A null item
        // sends id 0.
        showProgressHudWithStatus(getString(R.string.deleting))
        CourseMaterialManager.getInstance(context!!.applicationContext)!!.deleteMaterialItem(item?.id ?: 0) { error: String? ->
            dismissProgressHud()
            if (error == null) {
                // The list is rebuilt from the manager's copy, so the removed item drops out of
                // the adapter.
                adapter?.setNewData(CourseMaterialManager.getInstance(context!!.applicationContext)!!.courseMaterial as List<CourseMaterialItemOutputModel?>?)
                showProgressHudSuccessWithStatus(getString(R.string.deletedSuccessfully))
            } else {
                showProgressHudErrorWithStatus(error)
            }
        }
    }

    //endregion

    //region Share

    fun shareUrl(item: CourseMaterialItemOutputModel?) {
        // The item's URL is shared as plain text, and its title is sent as the subject.
        val url = item?.url
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item?.title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)

        // The chooser asks the user which app receives the text each time, instead of using a
        // saved default.
        startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.shareMaterialUlr)))
    }

    //endregion

    //region Helper methods

    fun fileExists(urlString: String?): Boolean {
        if (urlString != null) {
            // With no content-disposition and no MIME type, the name comes from the URL path. For
            // example, a URL ending in /notes.pdf gives notes.pdf.
            val filename = URLUtil.guessFileName(urlString, null, null)
            val path = context!!.cacheDir
            // Only the app's cache directory is checked, so a file with that name stored anywhere
            // else counts as absent.
            val file = File(path, filename)
            return file.exists()
        } else {
            // A null URL has no name to look up, so the result is false without touching the disk.
            return false
        }

    }

    //endregion
}
