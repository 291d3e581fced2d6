/*
 * Callback receiving the chosen ActionItem id together with its recording.
 */
package app.recording.ui

import app.recording3.Recording

interface RecordingActionListener {
    fun onActionSelected(actionId: Int, item: Recording)
}
