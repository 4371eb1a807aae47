/*
 * Binds crash log entries to list rows: getView reuses a recycled row or inflates resId, then
 * fills the row's txt_name and txt_data text views from the entry at that position.
 */
package com.galvetia.bizmob.core.view.crash

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import resource.ResourceUtil

/** The rows of the crash log list: each entry's name and its data (Folder, Parent Directory, or the file's size). */
class CrashLogAdapter(
    context: Context,
    private val resId: Int,
    items: List<CrashLogListViewerActivity.LogFileEntry>
) : ArrayAdapter<CrashLogListViewerActivity.LogFileEntry>(context, resId, items) {

    /**
     * The !! turns a null stored entry into an exception, so getView can read name and data
     * directly.
     */
    override fun getItem(position: Int): CrashLogListViewerActivity.LogFileEntry = super.getItem(position)!!

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row already uses this layout, so only a missing one is inflated; attachToRoot
        // is false because the list adds the row itself.
        val row = convertView ?: LayoutInflater.from(context).inflate(resId, parent, false)
        val entry = getItem(position)
        (row.findViewById<View>(ResourceUtil.getViewId(context, "txt_name")) as TextView).text = entry.name
        (row.findViewById<View>(ResourceUtil.getViewId(context, "txt_data")) as TextView).text = entry.data
        return row
    }
}
