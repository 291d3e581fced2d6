/*
 * Handles the pause, resume and stop actions sent from the recording notification. Each action,
 * compared without regard to case, maps to one RecorderManager call, and any other action is
 * ignored.
 */
package audiorec.com.gui.widget

import android.content.Context
import android.content.Intent

import audiorec.com.gui.recorder.RecorderManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import receivers.BaseBroadcastReceiver

class NotificationActionsBroadcast : BaseBroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (ACT_RESUME_RECORDER.equals(intent.action, ignoreCase = true)) {
            // Resume starts recording in a new Default-dispatcher coroutine, so onReceive returns
            // without waiting for startRecording.
            CoroutineScope(Dispatchers.Default + Job()).launch {
                RecorderManager.getInstance().startRecording(context)
            }
        } else if (ACT_PAUSE_RECORDER.equals(intent.action, ignoreCase = true)) {
            RecorderManager.getInstance().pauseRecording()
        } else if (ACT_STOP_RECORDER.equals(intent.action, ignoreCase = true)) {
            RecorderManager.getInstance().stopRecording()
        } else if (ACT_STOP_RECORDER.equals(intent.action, ignoreCase = true)) {
            RecorderManager.getInstance().stopRecording()
        }
    }

    /**
     * The notification must set one of these action strings on its intents to reach this receiver.
     */
    companion object {
        const val ACT_PAUSE_RECORDER = "act_pause_recorder"
        const val ACT_RESUME_RECORDER = "act_resume_recorder"
        const val ACT_STOP_RECORDER = "act_stop_recorder"
    }
}
