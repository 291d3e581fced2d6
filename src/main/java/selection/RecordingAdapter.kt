/*
 * Builds the recording selection list's rows: each one inflates the file selection item binding.
 */
package selection

import android.view.LayoutInflater
import android.view.ViewGroup
import adapter.BaseAdapter
import adapter.Selectable
import app.ui.binding.FileSelectionItemBinding

class RecordingAdapter : BaseAdapter<RecordingViewHolder, Selectable> {
    constructor(listener: BaseAdapter.ItemClickListener?) : super(listener) {}

    override fun onLoaded() {}
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordingViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemBinding = FileSelectionItemBinding.inflate(inflater, parent, false)
        // The holder gets the adapter's click listener, which the base holder receives as well.
        return RecordingViewHolder(itemBinding, itemClickListener)
    }
}
