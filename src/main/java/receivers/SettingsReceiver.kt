/*
 * Holds at most one listener and forwards only the settings-changed action to it; other actions
 * are dropped.
 */
package receivers

import android.content.Context
import android.content.Intent

/** Tells its listener of the local "ACTION_SETTINGS_CHANGED" broadcast. */
class SettingsReceiver : BaseBroadcastReceiver() {

    interface Listener {
        fun onSettingsChanged()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Same effect as setListener(null): later broadcasts reach no one.
     */
    fun clearListener() {
        listener = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "ACTION_SETTINGS_CHANGED") listener?.onSettingsChanged()
    }
}
