/*
 * Builds and posts the app's notifications on one low-importance channel, which each builder
 * creates on first use. Also reads the player's step lengths from preferences. buildNotification
 * chooses text, ongoing state and actions by type, with each action a broadcast to
 * NotificationActionsBroadcast; an unknown type yields null, and showNotification then posts
 * nothing. Progress notifications come from a separate builder that draws a 0 to 100 bar and
 * carries no tap action. cancelNotification removes whatever either show method posted under the
 * same id.
 */
package app.audio.files

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.audio.AudioSettings
import audiorec.com.gui.main.AudioRecActivity
import audiorec.com.gui.widget.NotificationActionsBroadcast
import com.audioRec.R
import preferences.AppPreferences

/**
 * The app's notifications and the playback step settings. Notification types: 2 recording,
 * 3 recording paused, 5 import progress (bundle "Progress", 0 to 100).
 */
object AppNotifications {
    private const val CHANNEL_ID = "audio_rec_recorder"

    @JvmStatic
    fun buildNotification(type: Int, context: Context): Notification? {
        createChannel(context)
        // Tapping the notification opens AudioRecActivity; FLAG_IMMUTABLE stops anyone who sends
        // the PendingIntent from filling in the wrapped intent.
        val open = PendingIntent.getActivity(context, 0, Intent(context, AudioRecActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // setOnlyAlertOnce lets a repost under the same id update the notification without
        // alerting again.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
        when (type) {
            // Pause only where the format can pause, as the recorder tab's pause button (not AMR-WB)
            2 -> builder.setContentText(context.getString(R.string.notification_recording)).setOngoing(true)
                .apply { if (AudioSettings.isFormatAvailable()) addAction(0, context.getString(R.string.pause), action(context, NotificationActionsBroadcast.ACT_PAUSE_RECORDER)) }
                .addAction(0, context.getString(R.string.stop), action(context, NotificationActionsBroadcast.ACT_STOP_RECORDER))
            // Like type 2, it is ongoing, so the user cannot swipe it away.
            3 -> builder.setContentText(context.getString(R.string.notification_paused)).setOngoing(true)
                .addAction(0, context.getString(R.string.resume), action(context, NotificationActionsBroadcast.ACT_RESUME_RECORDER))
                .addAction(0, context.getString(R.string.stop), action(context, NotificationActionsBroadcast.ACT_STOP_RECORDER))
            // No progress bar here; showProgressNotification draws it.
            5 -> builder.setContentText(context.getString(R.string.notification_importing))
            else -> return null
        }
        return builder.build()
    }

    @JvmStatic
    fun showNotification(type: Int, id: Int, context: Context) {
        val notification = buildNotification(type, context) ?: return
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /** Posts a notification of the given type whose progress comes from bundle "Progress". */
    @JvmStatic
    fun showProgressNotification(type: Int, id: Int, context: Context, bundle: Bundle) {
        createChannel(context)
        // Any type other than 5 gets the recording text, and a missing "Progress" key reads as 0,
        // the Bundle default, so the bar shows empty.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(if (type == 5) R.string.notification_importing else R.string.notification_recording))
            .setProgress(100, bundle.getInt("Progress"), false)
            .setOnlyAlertOnce(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    @JvmStatic
    fun cancelNotification(context: Context, id: Int) = NotificationManagerCompat.from(context).cancel(id)

    /** Seconds the player moves forward by (the forward step setting). */
    @JvmStatic
    fun getForwardStepSeconds(context: Context): Int =
        readSeconds(context, R.string.forward_duration_key, R.string.forward_step_duration_default_value)

    /** Seconds the player moves back by (the rewind step setting). */
    @JvmStatic
    fun getRewindStepSeconds(context: Context): Int =
        readSeconds(context, R.string.rewind_duration_key, R.string.rewind_step_duration_default_value)

    private fun readSeconds(context: Context, key: Int, default: Int): Int {
        val fallback = context.getString(default)
        // A missing or non-integer stored value falls back to the default resource, e.g. stored
        // "abc" with default "10" gives 10; the default itself must parse as an integer.
        return AppPreferences.getInstance().getString(context.getString(key), fallback)?.toIntOrNull()
            ?: fallback.toInt()
    }

    /**
     * The action's hash code is the request code, giving pause, resume and stop separate
     * PendingIntents.
     */
    private fun action(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(context, action.hashCode(),
            Intent(context, NotificationActionsBroadcast::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun createChannel(context: Context) {
        // Notification channels exist only from Android 8 (API 26); earlier versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating only when absent means later calls find the channel and do nothing.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_recorder), NotificationManager.IMPORTANCE_LOW))
        }
    }
}
