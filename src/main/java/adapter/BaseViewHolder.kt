/*
 * Binds one recording to a row view and gives the selection library its position and key; bind
 * must run before getItemDetails is used.
 */
package adapter

import android.view.View
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.recording3.Recording

/**
 * Row of a recordings list. A tap on the row reports the bound recording to [clickListener]; the
 * row is drawn activated while it is selected.
 */
open class BaseViewHolder(val rootView: View, val clickListener: BaseAdapter.ItemClickListener?) :
    RecyclerView.ViewHolder(rootView) {

    /** The recording bound last. */
    lateinit var recording: Recording
        private set

    open fun bind(position: Int, item: Recording, isSelected: Boolean) {
        recording = item
        rootView.isActivated = isSelected
        // Each bind replaces the listener; with a null clickListener a tap does nothing.
        rootView.setOnClickListener { clickListener?.onItemClick(recording) }
    }

    /** The selection details of this row, for the SelectionTracker's lookup. */
    fun getItemDetails(): ItemDetailsLookup.ItemDetails<Recording> = object : ItemDetailsLookup.ItemDetails<Recording>() {
        // Is RecyclerView.NO_POSITION (-1) while the row has no adapter position.
        override fun getPosition() = bindingAdapterPosition
        override fun getSelectionKey() = recording
    }
}
