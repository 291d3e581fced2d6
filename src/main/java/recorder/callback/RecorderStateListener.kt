package recorder.callback

import app.recording3.Recording

/**
 * Recorder state hooks; getState reports an Int code and getSession may return null.
 */
interface RecorderStateListener {
    fun onCallback(recording: Recording)
    fun onStart()
    fun onPause()
    fun getState(): Int
    fun onStop()
    fun getSession(): Recording?
    fun setRecording(isRecording: Boolean)
}
