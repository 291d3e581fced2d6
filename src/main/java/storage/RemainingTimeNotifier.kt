/*
 * A single broadcast receiver, created once per process on the application context, that listens
 * on the local broadcast bus for settings, file and folder changes. Each broadcast recomputes the
 * estimated remaining recording time for the current recordings folder on an IO coroutine, then
 * passes the formatted value to every registered listener. A new listener gets its own first value
 * right away. Listeners are called on a background thread, not the main one.
 */
package storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.AudioSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import listeners.RemainingTimeListener
import recordpath.PathProviderHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners the recording time left in the recordings folder: on registration, and
 * again whenever the settings, the files or the folder change. Computed off the main thread.
 */
class RemainingTimeNotifier private constructor(private val context: Context) : BroadcastReceiver() {
    /**
     * Copy-on-write, so the IO coroutine can iterate while listeners are added or removed on other
     * threads.
     */
    private val listeners = CopyOnWriteArrayList<RemainingTimeListener>()

    init {
        val filter = IntentFilter()
        listOf("ACTION_SETTINGS_CHANGED", "ACTION_FILE_ADDED", "ACTION_FILES_REMOVED", "ACTION_FILES_FOLDER_CHANGED")
            .forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
    }

    fun addListener(listener: RemainingTimeListener) {
        // addIfAbsent keeps a listener from being added twice, yet every call still sends it a
        // fresh value.
        listeners.addIfAbsent(listener)
        update(listOf(listener))
    }

    fun removeListener(listener: RemainingTimeListener) {
        listeners.remove(listener)
    }

    override fun onReceive(context: Context, intent: Intent) = update(listeners)

    /**
     * An empty target list launches nothing. Each launch resolves the folder again, so a changed
     * folder is picked up.
     */
    private fun update(targets: List<RemainingTimeListener>) {
        if (targets.isEmpty()) return
        GlobalScope.launch(Dispatchers.IO) {
            val dir = PathProviderHolder.getInstance().getRecordingDir(context)
            val remaining = AudioSettings.formatEstimatedDuration(context, dir.absolutePath)
            targets.forEach { it.onRemainingTimeChanged(remaining) }
        }
    }

    companion object {
        @Volatile
        private var instance: RemainingTimeNotifier? = null

        @JvmStatic
        fun getInstance(context: Context): RemainingTimeNotifier = instance ?: synchronized(this) {
            instance ?: RemainingTimeNotifier(context.applicationContext).also { instance = it }
        }
    }
}
