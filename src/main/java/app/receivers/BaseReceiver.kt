/*
 * Holds one untyped listener. register is the same as setListener, while unregister, release and
 * clearListener all set it to null, so registering again replaces the earlier listener. onReceive
 * is empty here.
 */
package app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * A broadcast receiver that hands what it receives to one listener; subclasses check its type.
 */
open class BaseReceiver : BroadcastReceiver() {
    private var listener: Any? = null

    override fun onReceive(context: Context, intent: Intent) {
    }

    fun getListener(): Any? = listener

    fun setListener(listener: Any?) {
        this.listener = listener
    }

    fun register(listener: Any?) = setListener(listener)

    fun clearListener() {
        listener = null
    }

    fun unregister() = clearListener()

    fun release() = clearListener()
}
