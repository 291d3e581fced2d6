/*
 * Single-method callback that hands the chosen Recording to its handler.
 */
package listener

import app.recording3.Recording

/** Told when a recording is picked for playback or its actions. */
interface RecordingSelectionListener {
    fun onRecordingSelected(recording: Recording)
}
