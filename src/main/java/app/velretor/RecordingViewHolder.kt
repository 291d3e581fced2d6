/*
 * Binds one recording row in a list and shows the player's current playback on it. bind fills the
 * row's texts and sends overflow taps to RecordingClickListener.onRecordingClicked.
 * updatePlaybackState is called separately with the media session state and metadata, and finds
 * this row by matching the metadata media id against the recording's absolute path. On API 26 and
 * later a VU meter replaces the note icon for the matching row; earlier versions set a state on
 * the icon instead.
 */
package app.velretor

import adapter.BaseAdapter.ItemClickListener
import adapter.BaseViewHolder
import android.annotation.SuppressLint
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import app.player.PlaybackState
import app.recording3.Recording
import app.ui.binding.PlayerListItemBinding
import audiorec.com.gui.tools.PlaybackStateImageView

class RecordingViewHolder(
    private val binding: PlayerListItemBinding,
    clickListener: RecordingClickListener?
) : BaseViewHolder(binding.root, clickListener) {
    @SuppressLint("SetTextI18n")
    override fun bind(position: Int, item: Recording, isSelected: Boolean) {
        super.bind(position, item, isSelected)
        // Both formats follow the locale from the item view's context, and the time format also
        // follows the device's 12/24-hour setting.
        val dateFormat = DateFormat.getMediumDateFormat(itemView.context)
        val timeFormat = DateFormat.getTimeFormat(itemView.context)

        binding.dateTextView.text = dateFormat.format(item.creationDate)
        binding.timeTextView.text = timeFormat.format(item.creationDate)
        binding.durationTextView.text = item.duration
        binding.sizeTextView.text = item.size
        binding.fileNameTextView.text = item.nameWithoutExtension
        binding.extensionTextView.text = item.extension
        binding.overflowButton.setOnClickListener { view -> onRecordingClick(this, item, view) }
    }

    /**
     * The holder's clickListener is used only when it is a RecordingClickListener; otherwise the
     * tap is dropped.
     */
    private fun onRecordingClick(
        holder: RecordingViewHolder,
        item: Recording,
        view: View?
    ) {
        (holder.clickListener as? RecordingClickListener)?.onRecordingClicked(item)
    }

    fun updatePlaybackState(
        state: PlaybackStateCompat?,
        metadata: MediaMetadataCompat?
    ) {
        // Completion is read from the boolean extra "track_completed"; a missing state or missing
        // extras count as not completed.
        val isCompleted = state?.extras?.getBoolean("track_completed", false) ?: false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The VU meter is shown while this recording is playing or paused
            if (TextUtils.equals(
                    metadata?.description?.mediaId,
                    recording.absolutePath
                ) && (state?.state == PlaybackStateCompat.STATE_PLAYING
                        || state?.state == PlaybackStateCompat.STATE_PAUSED)
                && !isCompleted
            ) {
                // playbackVuMeter is nullable in the binding, so each call on it is skipped when
                // the layout lacks it, while the note icon is hidden either way.
                binding.playbackVuMeter?.visibility = View.VISIBLE
                binding.iconMusicNote.visibility = View.GONE
                binding.playbackVuMeter?.setPlaybackState(state)
            } else {
                binding.playbackVuMeter?.visibility = View.GONE
                binding.iconMusicNote.visibility = View.VISIBLE
            }
        } else {
            // Older versions show the playback state on the icon itself
            if (TextUtils.equals(
                    metadata?.description?.mediaId,
                    recording.absolutePath
                )
            ) {
                (binding.iconMusicNote as PlaybackStateImageView).state = when (state?.state) {
                    // Only paused and playing carry over; a null state and every other session
                    // state map to STOPPED.
                    PlaybackStateCompat.STATE_PAUSED -> PlaybackState.PAUSED
                    PlaybackStateCompat.STATE_PLAYING -> PlaybackState.PLAYING
                    else -> PlaybackState.STOPPED
                }
            } else {
                (binding.iconMusicNote as PlaybackStateImageView).state = PlaybackState.STOPPED
            }
        }
    }

    /** A tap on the row plays (or pauses) the recording; the overflow button opens its actions. */
    interface RecordingClickListener : ItemClickListener {
        fun onRecordingClicked(item: Recording)
        fun onRecordingPlayClicked(recording: Recording)
        /**
         * The base listener's onItemClick is forwarded to onRecordingPlayClicked with the same
         * recording.
         */
        override fun onItemClick(recording: Recording) = onRecordingPlayClicked(recording)
    }
}
