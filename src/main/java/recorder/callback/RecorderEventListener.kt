package recorder.callback

import app.recording3.Recording

/**
 * Event hooks; onFinished, onError and onProgress each receive the affected Recording.
 */
interface RecorderEventListener {
    fun onFinished(recording: Recording)
    fun onReset()
    fun onError(recording: Recording)
    fun onResume()
    fun onDestroy()
    fun onProgress(recording: Recording)
}
