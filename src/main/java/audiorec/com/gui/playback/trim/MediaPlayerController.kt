/*
 * Wraps one MediaPlayer for a single data source and tracks its state in an int that each change
 * reports to the registered PlaybackCallbacks. Construction sets the source and starts
 * asynchronous preparation. The player's listeners then move the state to prepared, to paused on
 * completion, or to error. togglePlayPause and seekTo act only in the prepared, playing or paused
 * states, and release drops the player so later calls find null.
 */
package audiorec.com.gui.playback.trim

import android.media.MediaPlayer
import android.util.Log

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MediaPlayerController(dataSource: String) {
    private var player: MediaPlayer? = MediaPlayer()
    private val callbacks: MutableList<PlaybackCallback> = ArrayList()

    /**
     * Starts at STATE_IDLE; setState reports every change, but release resets it to STATE_IDLE
     * without notifying anyone.
     */
    private var state = STATE_IDLE
    /**
     * Set when playback reaches the end, so the next start from togglePlayPause rewinds to 0
     * first.
     */
    private var completed = false

    init {
        // Returning true marks the error handled. Callbacks see STATE_ERROR, then release resets
        // the state to STATE_IDLE with no further callback.
        player!!.setOnErrorListener { _, _, _ ->
            setState(STATE_ERROR)
            this@MediaPlayerController.release()
            true
        }
        player!!.setOnPreparedListener { setState(STATE_PREPARED) }
        player!!.setOnCompletionListener {
            completed = true
            setState(STATE_PAUSED)
            for (callback in callbacks) {
                callback.onCompleted()
            }
        }

        try {
            player!!.setDataSource(dataSource)
        } catch (e: Exception) {
            Log.e("TrimMediaPlayerContr", e.message, e)
            // No callback can be registered yet while the constructor runs, so this STATE_ERROR
            // reaches nobody. It also skips both preparation steps below, leaving the player
            // unprepared.
            setState(STATE_ERROR)
        }

        if (state == STATE_IDLE) {
            setState(STATE_PREPARING)
        }

        if (state == STATE_PREPARING) {
            player!!.prepareAsync()
        }
    }

    private fun setState(newState: Int) {
        state = newState
        for (callback in callbacks) {
            callback.onStateChanged(newState)
        }
    }

    fun addCallback(callback: PlaybackCallback) {
        callbacks.add(callback)
    }

    val duration get() = player?.duration ?: 0

    val currentPosition get() = player?.currentPosition ?: 0

    val isPlaying get() = state == STATE_PLAYING

    fun togglePlayPause() {
        when (state) {
            STATE_PLAYING -> {
                player?.pause()
                setState(STATE_PAUSED)
            }
            STATE_PREPARED, STATE_PAUSED -> {

                if (completed) {
                    // For example, toggling after completion calls seekTo(0, false), so callbacks
                    // get onSeek(0, false) before STATE_PLAYING.
                    seekTo(0, false)
                    completed = false
                }
                player?.start()
                setState(STATE_PLAYING)
            }
        }
    }

    fun release() {
        // The field is cleared and the state reset on the calling thread, so later calls find no
        // player; the player itself is released off the calling thread
        val released = player
        player = null
        state = STATE_IDLE
        GlobalScope.launch {
            released?.release()
        }
    }

    fun removeCallback(callback: PlaybackCallback) {
        callbacks.remove(callback)
    }

    /**
     * In the idle, preparing or error states this does nothing and no onSeek fires.
     */
    fun seekTo(position: Int, fromUser: Boolean) {
        when (state) {
            STATE_PREPARED,
            STATE_PLAYING,
            STATE_PAUSED -> {
                player?.seekTo(position)
                for (callback in callbacks) {
                    callback.onSeek(position, fromUser)
                }
            }
        }
    }

    interface PlaybackCallback {
        fun onStateChanged(state: Int)
        fun onCompleted()
        fun onSeek(position: Int, fromUser: Boolean)
    }

    companion object {
        // States passed to PlaybackCallback.onStateChanged
        const val STATE_ERROR = -1
        const val STATE_IDLE = 1
        const val STATE_PREPARING = 3
        const val STATE_PREPARED = 5
        const val STATE_PLAYING = 6
        const val STATE_PAUSED = 7
    }
}
