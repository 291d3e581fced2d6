/*
 * Adapter positions put the source's header cards at 0 up to headerCount, then the filtered,
 * sorted recordings. Changes to the query, sort key or data rebuild items from allRecordings and
 * refresh everything, while playback changes rebind only recording rows through a payload.
 * KeyProvider and DetailsLookup translate between those positions and recording keys for the
 * selection library.
 */
package app.velretor

import adapter.BaseAdapter
import adapter.BaseViewHolder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView
import app.recording3.Recording
import app.ui.binding.BackupRecordingsCardBinding
import app.ui.binding.PlayerListItemBinding
import app.ui.binding.ImportRecordingsCardBinding
import recordinglist.SelectionPredicate

/**
 * The player's list: the source's cards first, then the recordings, filtered by the search query
 * and sorted by the sort key as the other recordings lists are (BaseAdapter.order).
 */
class RecordingsAdapter(
    private val source: RecordingsSource,
    private val clickListener: RecordingViewHolder.RecordingClickListener,
    private val optionClickListener: View.OnClickListener
) : RecyclerView.Adapter<BaseViewHolder>() {
    private var allRecordings: List<Recording> = emptyList()
    private var query = ""
    /**
     * Sort key used until updateData or setSortOrder supplies one.
     */
    private var sortOrder = 2
    private var selectionPredicate: SelectionPredicate? = null
    private var playbackState: PlaybackStateCompat? = null
    private var metadata: MediaMetadataCompat? = null

    /** The listed recordings, in list order. */
    var items: List<Recording> = emptyList()
        private set

    init {
        // Card changes from the source refresh the whole list; this replaces any listener the
        // source had, so one source serves one adapter.
        source.onChanged = { notifyDataSetChanged() }
    }

    /**
     * Read anew on every use, since the source's header list changes when cards show or hide.
     */
    private val headerCount get() = source.headers.size

    private fun rebuild() {
        // An empty query keeps every recording; otherwise the name without extension must contain
        // it, ignoring case, so "mee" matches "Meeting 2".
        items = allRecordings
            .filter { query.isEmpty() || it.nameWithoutExtension.contains(query, ignoreCase = true) }
            .sortedWith(BaseAdapter.order(sortOrder))
        notifyDataSetChanged()
    }

    fun updateData(recordings: List<Recording>, sortOrder: Int) {
        allRecordings = recordings
        this.sortOrder = sortOrder
        rebuild()
    }

    fun setSortOrder(sortOrder: Int) {
        this.sortOrder = sortOrder
        rebuild()
    }

    fun filter(query: String) {
        this.query = query
        rebuild()
    }

    fun setSelectionPredicate(predicate: SelectionPredicate) {
        selectionPredicate = predicate
    }

    fun updatePlaybackState(state: PlaybackStateCompat?, metadata: MediaMetadataCompat?) {
        playbackState = state
        this.metadata = metadata
        // Starts at headerCount so the card rows are not rebound; every recording row gets the
        // playback payload.
        notifyItemRangeChanged(headerCount, items.size, PAYLOAD_PLAYBACK)
    }

    /**
     * Card positions give a negative index, so getOrNull returns null; with one card, position 3
     * gives items[2].
     */
    fun getRecordingAt(position: Int): Recording? = items.getOrNull(position - headerCount)

    /**
     * Uses equals for the search; with two cards, the recording at index 0 is at position 2, and
     * an absent one gives NO_POSITION.
     */
    fun positionOf(recording: Recording): Int =
        items.indexOf(recording).let { if (it < 0) RecyclerView.NO_POSITION else it + headerCount }

    override fun getItemCount(): Int = headerCount + items.size

    override fun getItemViewType(position: Int): Int {
        // Positions past the header list are recordings; an import card header gets its own type,
        // and any other header is the backup card.
        val header = source.headers.getOrNull(position) ?: return TYPE_RECORDING
        return if (header is VelreTorMetadata) TYPE_IMPORT_CARD else TYPE_BACKUP_CARD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_IMPORT_CARD -> ProgressViewHolder(ImportRecordingsCardBinding.inflate(inflater, parent, false), optionClickListener)
            TYPE_BACKUP_CARD -> CardViewHolder(BackupRecordingsCardBinding.inflate(inflater, parent, false), optionClickListener)
            else -> RecordingViewHolder(PlayerListItemBinding.inflate(inflater, parent, false), clickListener)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only a bind whose payloads are all the playback marker takes the light path; an empty or
        // mixed payload list does a full bind.
        if (holder is RecordingViewHolder && payloads.isNotEmpty() && payloads.all { it == PAYLOAD_PLAYBACK }) {
            holder.updatePlaybackState(playbackState, metadata)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (holder) {
            is ProgressViewHolder -> holder.bindProgress(source.headers[position] as VelreTorMetadata)
            is CardViewHolder -> holder.bindClickListeners()
            is RecordingViewHolder -> {
                val recording = items[position - headerCount]
                // With no predicate set yet, rows bind as unselected; a new predicate shows only
                // at the next bind, as setting it notifies nothing.
                holder.bind(position, recording, selectionPredicate?.isSelected(recording) ?: false)
                holder.updatePlaybackState(playbackState, metadata)
            }
        }
    }

    /** Selection keys are the recordings; the card rows have none. */
    class KeyProvider(private val adapter: RecordingsAdapter) : ItemKeyProvider<Recording>(SCOPE_MAPPED) {
        /**
         * SCOPE_MAPPED lets the selection library ask for the key of any position, bound or not,
         * which the list-based lookup supports.
         */
        override fun getKey(position: Int): Recording? = adapter.getRecordingAt(position)

        override fun getPosition(key: Recording): Int = adapter.positionOf(key)
    }

    /** Finds the recording row under a touch; the card rows are not selectable. */
    class DetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Recording>() {
        override fun getItemDetails(e: MotionEvent): ItemDetails<Recording>? {
            val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
            // Touches outside any child or on a card row return null, so they start no selection.
            val holder = recyclerView.getChildViewHolder(view) as? RecordingViewHolder ?: return null
            return holder.getItemDetails()
        }
    }

    companion object {
        private const val TYPE_RECORDING = 0
        private const val TYPE_IMPORT_CARD = 1
        private const val TYPE_BACKUP_CARD = 2
        private const val PAYLOAD_PLAYBACK = "playback"
    }
}
