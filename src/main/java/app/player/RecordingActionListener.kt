/*
 * A single callback that receives the recording to append to.
 */
package app.player

import app.recording3.Recording

/**
 * Told when the user confirms appending to (continuing) a recording.
 */
interface RecordingActionListener {
    fun onContinueRecording(recording: Recording)
}
