/*
 * Keeps at most one MediaPlayer, built lazily and discarded by release, together with the path it
 * plays and the last reported state. Every transition goes through setNewState, which records the
 * state and sends the callback a PlaybackStateCompat with the position and the actions that fit
 * that state. A file is opened with a blocking prepare inside setMetadata, and a failed open
 * leaves no player and the error state.
 */
package player

import android.content.Context
import android.media.MediaPlayer
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import app.playback.AudioPlayback
import app.playback.PlaybackCallback

/**
 * Plays the recording that the metadata's media id (its absolute path) names with a MediaPlayer,
 * and reports every state change to the callback.
 */
class MediaPlayerAdapter(context: Context, private val callback: PlaybackCallback) : AudioPlayback(context) {
    private var mediaPlayer: MediaPlayer? = null
    private var filePath: String? = null
    private var state = PlaybackStateCompat.STATE_NONE
    /** A seek made while paused, reported as the position until playback resumes. */
    private var seekWhileNotPlaying = -1

    override val currentPosition: Int
        get() = mediaPlayer?.currentPosition ?: 0

    override val duration: Int
        get() = mediaPlayer?.duration ?: 0

    override fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true

    override fun getState(): Int = state

    /**
     * Returns the existing player or builds one; reaching the end of a file sets the paused state
     * and tells the callback playback stopped.
     */
    private fun initializeMediaPlayer(): MediaPlayer = mediaPlayer ?: MediaPlayer().also { player ->
        player.setOnCompletionListener {
            setNewState(PlaybackStateCompat.STATE_PAUSED)
            callback.onPlaybackStopped()
        }
        mediaPlayer = player
    }

    /**
     * Plays the file of the metadata; the same file again only resumes it.
     */
    override fun setMetadata(metadata: MediaMetadataCompat) {
        updateMetadata(metadata)
        val path = metadata.description.mediaId ?: return
        // Only a live player counts as the same file: release clears filePath, so after a stop or
        // an error the file is opened anew.
        if (path == filePath && mediaPlayer != null) {
            if (!isPlaying()) tryResume()
            return
        }
        // release runs before filePath is assigned because release itself clears filePath.
        release()
        filePath = path
        val player = initializeMediaPlayer()
        try {
            player.setDataSource(path)
            player.prepare()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open $path", e)
            // The half-built player is released, so a later setMetadata with the same path tries
            // to open it again.
            release()
            setNewState(PlaybackStateCompat.STATE_ERROR)
            return
        }
        tryResume()
    }

    /** Resumes the loaded recording, if any. */
    override fun start() {
        if (mediaPlayer != null && !isPlaying()) tryResume()
    }

    override fun onResume() {
        val player = mediaPlayer ?: return
        // Looping is set on every resume because a freshly built player starts without it.
        player.isLooping = getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE
        player.start()
        seekWhileNotPlaying = -1
        setNewState(PlaybackStateCompat.STATE_PLAYING)
    }

    /** A new repeat mode reaches the playing MediaPlayer too: loop on or off takes effect at once. */
    override fun setRepeatMode(mode: Int) {
        super.setRepeatMode(mode)
        mediaPlayer?.isLooping = mode == PlaybackStateCompat.REPEAT_MODE_ONE
    }

    override fun onPause() {
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            player.pause()
        }
        setNewState(PlaybackStateCompat.STATE_PAUSED)
    }

    override fun onStop() {
        // The stopped state is published before release, so the reported position still comes from
        // the player; after release it would read 0.
        setNewState(PlaybackStateCompat.STATE_STOPPED)
        release()
    }

    override fun seekTo(position: Long) {
        val player = mediaPlayer ?: return
        if (!player.isPlaying) {
            seekWhileNotPlaying = position.toInt()
        }
        player.seekTo(position.toInt())
        // Publishes the new position with the unchanged state.
        setNewState(state)
    }

    override fun setVolume(volume: Float) {
        mediaPlayer?.setVolume(volume, volume)
    }

    private fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        filePath = null
    }

    private fun setNewState(newState: Int) {
        state = newState
        val position = when {
            // Example: paused at 5000 ms, seekTo(12000) stores 12000, so every state sent until
            // onResume reports 12000. While playing, the field stays -1 and the player's own
            // position is used.
            seekWhileNotPlaying >= 0 -> seekWhileNotPlaying.toLong()
            else -> currentPosition.toLong()
        }
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(availableActions())
            .setState(newState, position, 1.0f, SystemClock.elapsedRealtime())
            .build()
        callback.onStateChanged(playbackState)
    }

    private fun availableActions(): Long {
        var actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SEEK_TO
        // Example: while playing the extra actions are pause and stop; when paused, play and stop;
        // in the none, stopped or error states, play, play-pause and stop.
        actions = actions or when (state) {
            PlaybackStateCompat.STATE_PLAYING -> PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
            PlaybackStateCompat.STATE_PAUSED -> PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP
            else -> PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP
        }
        return actions
    }

    companion object {
        private const val TAG = "MediaPlayerAdapter"
    }
}
