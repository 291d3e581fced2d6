/*
 * Filters and sorts a recording list for a RecyclerView. setData, sortBy and search each change
 * one input and then call refresh, which rebuilds the shown list from the full list and redraws
 * every row. Positions used by getItem, getPosition and binding index the shown list, not the full
 * one. Selection only changes how rows are drawn, and onLoaded runs after each setData.
 */
package adapter

import androidx.recyclerview.widget.RecyclerView
import app.recording3.Recording
import recordinglist.SelectionPredicate

/**
 * Adapter of a recordings list: keeps the recordings sorted by a sort key (1 name, 2 date,
 * 3 name descending, 4 date descending, 5 size, 6 size descending), narrowed by a search text.
 * The [SelectionPredicate] tells which rows are drawn as selected.
 */
abstract class BaseAdapter<VH : BaseViewHolder, Item : Selectable>(val itemClickListener: ItemClickListener?) :
    RecyclerView.Adapter<VH>() {

    interface ItemClickListener {
        fun onItemClick(recording: Recording)
    }

    private var allItems: List<Recording> = emptyList()
    private var shownItems: List<Recording> = emptyList()
    /**
     * Starts at the date order until setData or sortBy sets another key.
     */
    private var sortKey = 2
    private var query = ""
    private var selectionPredicate: SelectionPredicate? = null

    /** Called after new data was set and shown. */
    abstract fun onLoaded()

    fun setData(recordings: Array<Recording>, sortKey: Int) {
        // toList copies the array, so later changes to the caller's array do not reach the
        // adapter.
        allItems = recordings.toList()
        this.sortKey = sortKey
        refresh()
        onLoaded()
    }

    fun sortBy(sortKey: Int) {
        this.sortKey = sortKey
        refresh()
    }

    fun setSelectionPredicate(predicate: SelectionPredicate?) {
        selectionPredicate = predicate
        // Only redraws; the shown list and its order stay unchanged.
        notifyDataSetChanged()
    }

    fun search(query: String) {
        this.query = query
        refresh()
    }

    fun getItem(position: Int): Recording = shownItems[position]

    /**
     * Gives -1 when the recording is filtered out or absent.
     */
    fun getPosition(recording: Recording): Int = shownItems.indexOf(recording)

    override fun getItemCount() = shownItems.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = shownItems[position]
        holder.bind(position, item, selectionPredicate?.isSelected(item) ?: false)
    }

    private fun refresh() {
        // The query is trimmed before matching, so "  tape " finds "My Tape 2"; a blank query
        // keeps every item.
        shownItems = allItems.filter { query.isBlank() || it.nameWithoutExtension.contains(query.trim(), ignoreCase = true) }
            .sortedWith(order(sortKey))
        notifyDataSetChanged()
    }

    companion object {
        /** The order of a sort key (see the class); any other key sorts by date. */
        fun order(sortKey: Int) = Comparator<Recording> { a, b ->
            when (sortKey) {
                1 -> a.compareByName(b, false)
                3 -> a.compareByName(b, true)
                4 -> a.compareByDate(b, true)
                5 -> a.compareBySize(b, false)
                6 -> a.compareBySize(b, true)
                else -> a.compareByDate(b, false)
            }
        }
    }
}
