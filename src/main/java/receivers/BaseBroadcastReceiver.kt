package receivers

import android.content.BroadcastReceiver

/** Base of the app's broadcast receivers; subclasses handle onReceive. */
abstract class BaseBroadcastReceiver : BroadcastReceiver()
