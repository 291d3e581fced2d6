/*
 * Declares five transport-control hooks, from rewind through forward, for implementers to handle.
 */
package app.playback2

interface PlaybackCallbacks {
    fun onRewind()
    fun onPrevious()
    fun onPlayPause()
    fun onNext()
    fun onForward()
}
