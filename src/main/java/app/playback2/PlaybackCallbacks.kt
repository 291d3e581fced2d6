package app.playback2

/**
 * Transport controls a player reacts to, one method per control.
 */
interface PlaybackCallbacks {
    fun onPlay()
    fun onPause()
    fun onNext()
    fun onPrevious()
    fun onStop()
}
