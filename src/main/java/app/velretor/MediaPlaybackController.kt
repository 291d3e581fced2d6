/*
 * Forwards media-button callbacks to MediaBrowserHelper's transport controls, and does nothing
 * while those controls are null. For play/pause, PlaybackControls.isPlaying decides between
 * pausing and handing off to playRecording.
 */
package app.velretor

import android.app.Activity
import app.media.MediaBrowserHelper
import app.playback2.PlaybackCallbacks

class MediaPlaybackController(
    private val activity: Activity?,
    private val mediaBrowserHelper: MediaBrowserHelper,
    private val playbackControls: PlaybackControls
) : PlaybackCallbacks {

    override fun onNext() {
        mediaBrowserHelper.transportControls?.skipToNext()
    }

    override fun onRewind() {
        mediaBrowserHelper.transportControls?.rewind()
    }

    /**
     * When nothing is playing, this starts playback through playRecording with no recording. This
     * needs a non-null activity and otherwise does nothing.
     */
    override fun onPlayPause() {
        val transportControls = mediaBrowserHelper.transportControls
        if (transportControls != null) {
            // isPlaying reflects only the last state stored through setPlaybackState. When no
            // state has been stored it is false, so this press starts playback.
            if (playbackControls.isPlaying) {
                transportControls.pause()
            } else {
                activity?.let { activity ->
                    playbackControls.playRecording(null, transportControls, activity)
                }
            }
        }
    }

    override fun onPrevious() {
        mediaBrowserHelper.transportControls?.skipToPrevious()
    }

    override fun onForward() {
        mediaBrowserHelper.transportControls?.fastForward()
    }
}
