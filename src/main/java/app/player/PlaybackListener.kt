package app.player

import app.recording3.Recording

/**
 * Implementers must define all three callbacks, since none has a default body.
 */
interface PlaybackListener {
    fun onAttach(recording: Recording)
    fun onPlay()
    fun onStop()
}
