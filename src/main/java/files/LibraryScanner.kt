/*
 * A process-wide receiver is created once through getInstance, and construction registers it for
 * six local file actions. Every matching broadcast, whatever its action, rebuilds the catalogue
 * through AudioFileIndex and then sends the playlist reload. The refresh comes before the reload
 * broadcast so the player reads the rebuilt catalogue.
 */
package files

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Keeps the player's catalogue in step with the recordings store: on every file broadcast the
 * catalogue is rebuilt and the player is told to reload its playlist ("refresh_playlist").
 */
class LibraryScanner private constructor(context: Context) : BroadcastReceiver() {

    init {
        val filter = IntentFilter()
        listOf("ACTION_FILES_LOADED", "ACTION_FILE_ADDED", "ACTION_FILE_MODIFIED", "ACTION_FILES_REMOVED",
            "ACTION_FILE_RENAMED", "ACTION_FILES_FOLDER_CHANGED").forEach { filter.addAction(it) }
        // Registering with the application context passed by getInstance keeps no activity alive
        // through this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        AudioFileIndex.refresh()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("refresh_playlist"))
    }

    companion object {
        @Volatile
        private var instance: LibraryScanner? = null

        @JvmStatic
        fun getInstance(context: Context): LibraryScanner = instance ?: synchronized(this) {
            instance ?: LibraryScanner(context.applicationContext).also { instance = it }
        }
    }
}
