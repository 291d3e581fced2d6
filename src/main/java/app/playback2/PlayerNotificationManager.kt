/*
 * Builds the media-style playback notification from a session's metadata, playback state and
 * token. The constructor sets up the shared pieces once: the system NotificationManager, four
 * fixed transport actions whose PendingIntents go through MediaButtonReceiver, and a background
 * decode of the large icon. It then cancels the app's existing notifications. Each
 * createNotification call builds a fresh builder. That builder creates the channel if needed, adds
 * previous, play-or-pause and next buttons to match the state's advertised actions, and returns
 * the built Notification without posting it.
 */
package app.playback2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import core.AppContext
import audiorec.com.gui.main.AudioRecActivity
import com.audioRec.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlayerNotificationManager(private val mContext: Context) {
    val notificationManager: NotificationManager
    private var largeIcon: Bitmap? = null
    private val nextAction: NotificationCompat.Action
    private val pauseAction: NotificationCompat.Action
    private val playAction: NotificationCompat.Action
    private val previousAction: NotificationCompat.Action

    init {
        // The banner is decoded off the calling thread, so notifications built before the decode
        // finishes have no large icon; the null check in buildBuilder covers that case.
        GlobalScope.launch {
           largeIcon = BitmapFactory.decodeResource(mContext.resources, R.drawable.audio_banner)
        }
        this.notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.playAction = NotificationCompat.Action(R.drawable.ic_play, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_PLAY.toLong()))
        this.pauseAction = NotificationCompat.Action(R.drawable.ic_action_pause_vector_dark, mContext.getString(R.string.pause), MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_PAUSE.toLong()))
        this.nextAction = NotificationCompat.Action(R.drawable.ic_notification_next, mContext.getString(R.string.next), MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_SKIP_TO_NEXT.toLong()))
        this.previousAction = NotificationCompat.Action(R.drawable.ic_notification_previous, mContext.getString(R.string.previous), MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS.toLong()))
        // Clears every notification this app currently shows, including a leftover player
        // notification, before any new one is built.
        this.notificationManager.cancelAll()
    }

    private fun buildBuilder(mediaState: PlaybackStateCompat,
                             sessionToken: MediaSessionCompat.Token,
                             isPlaying: Boolean,
                             description: MediaDescriptionCompat): NotificationCompat.Builder {
        // Notifications on API 26+ need their channel to exist, so the check runs on every build;
        // createChannel only creates it when it is absent.
        if (SDK_INT >= 26)
            createChannel(mContext)

        // This channel id must match the one used in createChannel, or on API 26+ the notification
        // would target a channel that was never created.
        val builder = NotificationCompat.Builder(mContext, "com.audioRec.lite")
        // On Huawei devices running API 21 or 22, no MediaStyle is set, so there is no session
        // link, compact view or cancel button; the action buttons are still added.
        if (!this.needsHuaweiWorkaround()) {
            // Compact-view indices follow the order of the actions added below: previous, play or
            // pause, next, as many as the state advertises.
            val shown = 1 + listOf(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .count { (mediaState.actions and it) != 0L }
            // Example: the state advertises skip-to-previous but not skip-to-next, so shown is 2
            // and compact view shows indices 0 and 1, the previous and play/pause buttons.
            builder.setStyle(
                    MediaStyle()
                        .setMediaSession(sessionToken)
                        .setShowActionsInCompactView(*IntArray(shown) { it })
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(
                                MediaButtonReceiver.buildMediaButtonPendingIntent(
                                        mContext,
                                        PlaybackStateCompat.ACTION_STOP.toLong()
                                )
                        )
            )
        }

        builder
            .setSmallIcon(R.drawable.ic_player_notification_small_icon)
            .setContentIntent(createContentIntent())
            .setContentTitle(description.getTitle())
            .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this.mContext, PlaybackStateCompat.ACTION_STOP.toLong()))
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        this.largeIcon?.let {
            builder.setLargeIcon(it)
        }

        // Content info is only set before API 26, where there are no channels.
        if (!supportsChannels())
            builder.setContentInfo(AppContext.context.getString(R.string.app_name))

        // These buttons must be added in this order, because the compact-view indices set above
        // count from the first added action.
        if ((mediaState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L)
            builder.addAction(previousAction)

        // Only one of play or pause is shown at a time, chosen by the isPlaying flag passed from
        // createNotification.
        builder.addAction(if (isPlaying) pauseAction else playAction)

        if ((mediaState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L)
            builder.addAction(nextAction)

        return builder
    }

    private fun createChannel(context: Context) {
        // An existing channel is left unchanged, so the importance and light settings below apply
        // only when the channel is first created.
        if (this.notificationManager.getNotificationChannel("com.audioRec.lite") == null) {
            val name = context.getString(R.string.app_name)

            val notificationChannel = NotificationChannel(
                "com.audioRec.lite",
                name,
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            this.notificationManager.createNotificationChannel(notificationChannel)
            Log.d(logTag, "createChannel: New channel created")
        } else {
            Log.d(logTag, "createChannel: Existing channel reused")
        }
    }

    private fun createContentIntent(): PendingIntent {
        val openUI = Intent(this.mContext, AudioRecActivity::class.java)
        // The activity can tell that it was opened from the notification by this action;
        // SINGLE_TOP reuses the activity if it is already on top.
        openUI.action = "action_open_player_fragment"
        openUI.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 502 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
        // intent on each build; API 31+ requires an explicit mutability flag, so the flags differ
        // there.
        return if (SDK_INT >= 31)
            PendingIntent.getActivity(this.mContext, 502, openUI, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        else
            PendingIntent.getActivity(this.mContext, 502, openUI, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun onDestroy() {
        // Only logs; nothing built here is released.
        Log.d(logTag, "onDestroy: ")
    }

    private fun supportsChannels() = SDK_INT >= Build.VERSION_CODES.O

    private fun needsHuaweiWorkaround(): Boolean {
        // True only for API 21 or 22 when the manufacturer string is exactly "HUAWEI".
        return (SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || SDK_INT == Build.VERSION_CODES.LOLLIPOP) && Build.MANUFACTURER == "HUAWEI"
    }

    /**
     * Creates the playback notification for the given metadata and state.
     */
    fun createNotification(
        metadata: MediaMetadataCompat,
        playbackState: PlaybackStateCompat,
        sessionToken: MediaSessionCompat.Token
    ): Notification {
        // Any state other than STATE_PLAYING, such as buffering or paused, gets the play button.
        val isPlaying = playbackState.state == PlaybackStateCompat.STATE_PLAYING
        val mediaDescription = metadata.description

        val notification = buildBuilder(playbackState, sessionToken, isPlaying, mediaDescription).build()
        // On API 31+ the system may hold back a foreground-service notification for a short time;
        // rebuilding it with FOREGROUND_SERVICE_IMMEDIATE makes it show at once.
        return if (SDK_INT >= 31)
            Notification.Builder.recoverBuilder(mContext, notification)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build()
        else notification
    }

    companion object {
        val notificationId = 413
        private val logTag = PlayerNotificationManager::class.java.simpleName
    }
}
