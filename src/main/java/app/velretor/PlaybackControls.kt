/*
 * Holds the latest playback state and metadata pushed in through the setters. It starts or pauses
 * playback either through MediaBrowserHelper's transport controls or through an external player
 * app. playRecording first honours the external-player preference, then applies the repeat and
 * shuffle preferences before calling play or playFromMediaId. isPlaying and mediaId are computed
 * from the stored values, so they are only as current as the last setPlaybackState and setMetadata
 * calls.
 */
package app.velretor

import android.app.Activity
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Toast
import app.audio.files.RecordingsStore
import app.media.MediaBrowserHelper
import app.recording3.Recording
import com.audioRec.R
import core.AppContext
import preferences.AppPreferences

class PlaybackControls(private val mediaBrowserHelper: MediaBrowserHelper) {
    private var playbackState: PlaybackStateCompat? = null
    private var metadata: MediaMetadataCompat? = null

    /**
     * Returns true only when startActivity succeeds. Any exception is logged and shown as a toast,
     * and the false result lets playRecording fall back to the in-app session.
     */
    private fun launchExternalPlayer(recording: Recording, activity: Activity): Boolean {
        val intent = Intent("android.intent.action.VIEW")
        intent.setDataAndType(recording.getUri(activity), "audio/*")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The read grant lets the receiving app open the recording's URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            activity.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(PlaybackControls::class.java.getName(), e.message, e)
            Toast.makeText(activity, "External player not found!", Toast.LENGTH_LONG).show()
            return false
        }
    }

    fun getMetadata(): MediaMetadataCompat? {
        return metadata
    }

    fun getPlaybackState(): PlaybackStateCompat? {
        return playbackState
    }

    val mediaId: String?
        get() = metadata?.let {
            it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        }

    /**
     * False when no state has been stored yet. Paused, buffering and every other state count as
     * not playing.
     */
    val isPlaying: Boolean
        get() = playbackState?.let {
            it.state == PlaybackStateCompat.STATE_PLAYING
        } ?: false

    fun pausePlayback() {
        pause(mediaBrowserHelper.transportControls)
    }

    fun pause(transportControls: MediaControllerCompat.TransportControls?) {
        if (transportControls != null) {
            transportControls.pause()
        }
    }

    /**
     * Does nothing when transportControls is null.
     */
    fun play(recording: Recording?, activity: Activity) {
        val transportControls = mediaBrowserHelper.transportControls
        if (transportControls != null) {
            playRecording(recording, transportControls, activity)
        }
    }

    fun playRecording(
        recording: Recording?,
        transportControls: MediaControllerCompat.TransportControls,
        activity: Activity
    ) {
        val useExternalPlayerKey = activity.getString(R.string.external_player_key)
        var track = recording

        // With the external-player preference on, a null recording is replaced by the store's last
        // recording. If launching fails, the in-app path below still uses that substituted track,
        // so it plays the last recording by path rather than sending a plain play().
        if (AppPreferences.getInstance().getBoolean(useExternalPlayerKey, false)) {
            if (track == null)
                track = RecordingsStore.getInstance().getLastRecording()

            if (track != null && launchExternalPlayer(track, activity)) {
                return
            }
        }

        // Modes are set before play is requested, so each start uses the current preferences.
        applyRepeatAndShuffleSettings(transportControls)

        // A null track sends play(). Otherwise the track's absolute path serves as the media ID.
        if (track == null)
            transportControls.play()
        else
            transportControls.playFromMediaId(track.absolutePath, null)
    }

    fun setMetadata(metadata: MediaMetadataCompat?) {
        this@PlaybackControls.metadata = metadata
    }

    fun setPlaybackState(playbackState: PlaybackStateCompat?) {
        this.playbackState = playbackState
    }

    fun applyRepeatAndShuffleSettings(transportControls: MediaControllerCompat.TransportControls?) {
        if (transportControls == null)
            return

        val loopEnabled =
            AppPreferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false)

        val autoPlay =
            AppPreferences.getInstance().getBoolean(
                AppContext.context.getString(R.string.auto_play_key),
                false
            )

        val shuffleEnabled =
            AppPreferences.getInstance().getBoolean("SHUFFLE_KEY", false)

        // Loop wins over auto play. Loop on gives REPEAT_MODE_ONE even with auto play on, auto
        // play alone gives REPEAT_MODE_ALL, and neither gives REPEAT_MODE_NONE.
        transportControls.setRepeatMode(
            when {
                loopEnabled -> PlaybackStateCompat.REPEAT_MODE_ONE
                autoPlay -> PlaybackStateCompat.REPEAT_MODE_ALL
                else -> PlaybackStateCompat.REPEAT_MODE_NONE
            }
        )

        transportControls.setShuffleMode(
            if (shuffleEnabled)
                PlaybackStateCompat.SHUFFLE_MODE_ALL
            else
                PlaybackStateCompat.SHUFFLE_MODE_NONE
        )
    }
}
