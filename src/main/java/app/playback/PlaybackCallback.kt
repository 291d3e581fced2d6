/*
 * Listener notified when playback stops and on each playback state change.
 */
package app.playback

import android.support.v4.media.session.PlaybackStateCompat

abstract class PlaybackCallback {
    abstract fun onPlaybackStopped()
    abstract fun onStateChanged(state: PlaybackStateCompat)
}
