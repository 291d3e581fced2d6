/*
 * Forwards a refresh_playlist broadcast to the RefreshListener given to setRefreshListener, which
 * stores it through BaseReceiver.setListener.
 */
package app.melvarex

import android.content.Context
import android.content.Intent
import app.receivers.BaseReceiver

class PlaylistRefreshReceiver : BaseReceiver() {
    public override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // Any other action, no listener, or a listener of another type leaves the intent with only
        // the base handling.
        if (REFRESH_PLAYLIST == intent.action) {
            val listener = getListener() as? RefreshListener

            if (listener != null) {
                listener.onRefreshRequested()
            }
        }
    }

    fun setRefreshListener(listener: RefreshListener) = setListener(listener)

    interface RefreshListener {
        fun onRefreshRequested()
    }

    companion object {
        private val REFRESH_PLAYLIST = "refresh_playlist"
    }
}
