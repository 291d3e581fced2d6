/*
 * Methods the permission flow calls on the recorder tab to read what was waiting, start or
 * continue the recording, clear that state and record a refusal.
 */
package recorder.callback

import app.recording3.Recording

/**
 * The recorder tab's side of the permission flow: the action waiting for the permissions
 * (getPendingAction: -1 none, 0 start, 1 append) and the recording to append, which may be null.
 */
interface PermissionFlowHost {
    fun continueRecording(recording: Recording)
    fun clearAppendedRecording()
    fun clearPendingAction()
    fun getPendingAction(): Int
    fun toggleRecording()
    fun getAppendedRecording(): Recording?
    fun setPermissionDenied(denied: Boolean)
}
