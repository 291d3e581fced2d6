/*
 * On each broadcast it asks ConnectivityManager for the active network's capabilities rather than
 * reading the intent, then passes two flags to its single listener.
 */
package network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Reports, on each connectivity change, whether a network and whether Wi-Fi is connected. */
class ConnectivityReceiver : BroadcastReceiver() {

    interface ConnectivityListener {
        fun onConnectivityChanged(isWifiConnected: Boolean, isNetworkConnected: Boolean)
    }

    private var listener: ConnectivityListener? = null

    fun setListener(listener: ConnectivityListener?) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, leaves this null, so both flags are
        // reported false.
        val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        val connected = capabilities != null
        // The == true comparison turns a null capability set into false instead of null.
        val wifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        listener?.onConnectivityChanged(wifi, connected)
    }
}
