/*
 * Generic pick-from-list screen. The caller sets data, display, filterCondition and
 * selectionHandler before the view is created, and the fragment shows the items in a RecyclerView
 * below a search box. onViewCreated copies data into filteredData, gives the adapter the display
 * function and sends item clicks to selectionHandler. Each change or submit of the search text
 * re-filters the full data list and passes the result to the adapter. The default handler only
 * pops the fragment, so a custom handler must pop it too if the screen should close.
 */
package com.valnoren.fastattendance.shared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.valnoren.fastattendance.R

class SelectionFragment<T> : BaseFragment(), SearchView.OnQueryTextListener {

    var data: List<T>? = null
    /**
     * Receives the search text ('' when null) and an item; the default keeps every item.
     */
    var filterCondition: (String, T) -> Boolean = { _, _ -> true }
    var display: (T) -> String = { _ -> "" }
    var selectionHandler: (T) -> Unit = { _ -> fragmentNavigation?.popFragment() }

    var adapter: SelectionAdapter<T>? = null
    var filteredData: List<T>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // map builds a new list, so the adapter does not share the caller's list.
        filteredData = data?.map { it }
        adapter = SelectionAdapter(filteredData)
        // display is copied once here, so reassigning display later does not reach the adapter.
        adapter?.let {
            it.display = display
        }
        // Reads the adapter's current data, so position indexes the filtered list on screen, not
        // the original data.
        adapter?.setOnItemClickListener { self, _, position ->
            @Suppress("UNCHECKED_CAST")
            selectionHandler(self.data[position] as T)
        }

        requireView()
                ?.findViewById<RecyclerView>(R.id.selectionRecyclerView)
                ?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        requireView()?.findViewById<RecyclerView>(R.id.selectionRecyclerView)?.setAdapter(adapter)
        requireView()?.findViewById<SearchView>(R.id.searchView)?.setOnQueryTextListener(this)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Filtering always starts from the full data, so clearing or widening a query brings items
        // back.
        filteredData = data?.filter { filterCondition(query ?: "", it) }
        adapter?.setNewData(filteredData)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        filteredData = data?.filter { filterCondition(newText ?: "", it) }
        adapter?.setNewData(filteredData)
        return true
    }

    // MARK: Adapter
    class SelectionAdapter<T>(data: List<T>?) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.item_selection, data) {

        var display: (T) -> String = { _ -> "" }

        /**
         * Each row shows display(item) in R.id.text; the default display gives an empty string.
         */
        override fun convert(helper: BaseViewHolder?, item: T) {
            helper?.setText(R.id.text, display(item))
        }
    }
}
