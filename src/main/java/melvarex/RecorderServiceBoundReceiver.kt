/*
 * Holds at most one listener and forwards only the bound action to it; any other action, or a
 * broadcast with no listener set, is ignored.
 */
package melvarex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the local "RECORDER_SERVICE_BOUNDED" broadcast that RecorderServiceManager sends once
 * the recording service is bound, and tells its listener.
 */
class RecorderServiceBoundReceiver : BroadcastReceiver() {

    interface Listener {
        fun onRecorderServiceBounded(context: Context)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Same effect as setListener(null): later broadcasts reach no one.
     */
    fun clear() {
        listener = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "RECORDER_SERVICE_BOUNDED") listener?.onRecorderServiceBounded(context)
    }
}
