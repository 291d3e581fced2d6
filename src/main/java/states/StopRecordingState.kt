/*
 * A recording state whose perform ends the recording; the controller must be set, or the !!
 * throws.
 */
package states

import app.recording.RecordingState

/**
 * Stops the recording and keeps the file: the controller's stop() stops the recorder backend,
 * which finalises the file and reports it (event 2).
 */
class StopRecordingState : RecordingState() {
    override fun perform() {
        controller!!.stop()
    }
}
