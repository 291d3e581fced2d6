/*
 * Only onRecordingSelected carries data; the two button callbacks take no arguments, leaving what
 * record and import do to the screen.
 */
package app.player

import app.recording3.Recording

/**
 * What the player tab asks of its screen: a recording was selected, or one of the empty state's
 * buttons (record, import) was tapped. Implementers must define all three callbacks, since none
 * has a default body.
 */
interface PlayerTabListener {
    fun onRecordingSelected(recording: Recording)
    fun onRecordClicked()
    fun onImportClicked()
}
