/*
 * Fills one recording row. The base holder first binds the position, the item and its selection
 * state. Then the creation date and time are written in the device's formats, along with the size
 * and the name without its extension.
 */
package selection

import app.recording3.Recording
import adapter.BaseAdapter
import adapter.BaseViewHolder
import app.ui.binding.FileSelectionItemBinding
import java.text.DateFormat

class RecordingViewHolder(private val binding: FileSelectionItemBinding, listener: BaseAdapter.ItemClickListener?) : BaseViewHolder(binding.root, listener) {
    override fun bind(position: Int, recording: Recording, selected: Boolean) {
        super.bind(position, recording, selected)
        // Both formats are fetched on each bind from the row's context, so they follow the user's
        // current locale and 12/24-hour setting.
        val dateFormat: DateFormat = android.text.format.DateFormat.getMediumDateFormat(rootView.context)
        val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(rootView.context)
        binding.dateTextView.text = dateFormat.format(recording.creationDate)
        binding.timeTextView.text = timeFormat.format(recording.creationDate)
        binding.sizeTextView.text = recording.size
        binding.fileNameTextView.text = recording.nameWithoutExtension
    }
}
