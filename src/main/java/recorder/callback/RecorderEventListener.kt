package recorder.callback

import app.recording3.Recording

/**
 * The recorder tab's requests for the player tab; setAsRingtone, trim and play receive the stopped Recording.
 */
interface RecorderEventListener {
    fun setAsRingtone(recording: Recording)
    fun stopPlayback()
    fun trim(recording: Recording)
    fun refreshRecordings()
    fun showRecordings()
    fun play(recording: Recording)
}
