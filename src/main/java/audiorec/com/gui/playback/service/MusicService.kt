/*
 * A media browser service that plays items from MediaLibrary through a MediaSession. onCreate
 * builds the session with a MediaSessionCallback and creates a MediaPlayerAdapter that reports
 * back to a PlaybackListener. Transport commands reach the callback, which moves a queue index,
 * loads metadata for that index in onPrepare and passes it to the adapter in onPlay. State changes
 * come back through PlaybackListener, which publishes them on the session. Its PlaybackNotifier
 * then runs the service in the foreground while playing, keeps a notification when paused or on
 * error, and stops the service when playback stops. A local "refresh_playlist" broadcast becomes a
 * custom action of the same name, so the queue is re-synced on the session's callback.
 */
package audiorec.com.gui.playback.service

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import app.melvarex.PlaylistRefreshReceiver
import com.audioRec.R
import java.util.Random
import app.playback2.PlayerNotificationManager
import app.playback.AudioPlayback
import app.playback.MediaLibrary
import app.playback.PlaybackCallback
import player.MediaPlayerAdapter
import app.audio.files.AppNotifications

class MusicService : MediaBrowserServiceCompat() {

    /**
     * Nullable but assigned in onCreate; the !! uses below rely on onCreate having run.
     */
    private var mediaSession: MediaSessionCompat? = null
    private var playbackAdapter: AudioPlayback? = null
    private lateinit var mMediaNotificationManager: PlayerNotificationManager
    private var mediaCallback: MediaSessionCallback? = null

    /**
     * Becomes true the first time startOrUpdateForeground runs and false again in
     * stopForegroundService; it keeps the service from starting itself twice.
     */
    private var isForeground = false
    private val playlistRefreshReceiver = PlaylistRefreshReceiver().apply {
        setRefreshListener(object : PlaylistRefreshReceiver.RefreshListener {
            override fun onRefreshRequested() {
                // The receiver does not touch the queue itself. It routes the request through the
                // session's transport controls, so the work runs in onCustomAction.
                mediaSession?.controller?.transportControls?.sendCustomAction("refresh_playlist", Bundle())
            }
        })
    }

    /**
     * Every client gets the same root "root"; the package and uid are not checked.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot? = MediaBrowserServiceCompat.BrowserRoot("root", null)

    /**
     * parentId is ignored, so every parent gets the same flat item list.
     */
    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
    ) = result.sendResult(MediaLibrary.getMediaItems())

    /**
     * Implementation of the MediaSession Callback methods. This class controls playback
     * (play, pause, stop, etc) and is called by the MediaSessionCompat. This class delegates
     * the actual playback to playbackAdapter.
     */
    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        // -1 means no item is chosen yet. onPrepare() turns it into 0 on first use.
        private var mQueueIndex: Int = -1
        // Cleared whenever the index moves, so that onPlay() reloads metadata through onPrepare().
        private var currentMetadata: MediaMetadataCompat? = null

        private fun hasQueue(): Boolean = MediaLibrary.getQueueItems().isNotEmpty()

        override fun onSkipToPrevious() {
            if (!hasQueue()) {
                return
            }

            // Wraps around: an index of 0 or -1 moves to the last item. Example: with 5 items, 0
            // becomes 4 and 3 becomes 2. Clearing the metadata makes onPlay load the new item
            // through onPrepare.
            mQueueIndex = (if (mQueueIndex > 0) mQueueIndex else MediaLibrary.getMediaItems().size) - 1
            currentMetadata = null
            onPlay()
        }

        override fun onStop() {
            playbackAdapter!!.stop()
            // The session is marked inactive here, and onPrepare activates it again on the next
            // play.
            mediaSession!!.isActive = false
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            val random = Random()

            when (action) {
                "shuffle_to_next" -> {
                    val mediaItems = MediaLibrary.getMediaItems()

                    if (MediaLibrary.getMediaItems().isEmpty()) {
                        return
                    }

                    var rndIndex = random.nextInt(mediaItems.size)

                    // Draws again while the pick equals the current index, unless there is only
                    // one item. Example: with 3 items and current index 1, drawing 1 repeats the
                    // draw.
                    while (rndIndex == mQueueIndex && mediaItems.size > 1) {
                        rndIndex = random.nextInt(mediaItems.size)
                    }

                    mQueueIndex = rndIndex

                    currentMetadata = null
                    onPlay()
                }
                "refresh_playlist" -> {
                    val queue = MediaLibrary.getQueueItems()

                    // Runs only while an item is loaded; otherwise only the queue is published
                    // below.
                    currentMetadata?.let { metadata ->
                        val path = MediaLibrary.getMetadata(metadata.description.mediaId ?: "")

                        // The current item is gone from the library. The index goes back to -1, so
                        // the next play starts from the first item, and playback is stopped.
                        if (path == null) {
                            currentMetadata = null
                            mediaSession?.setMetadata(null)
                            mQueueIndex = -1

                            playbackAdapter?.stop()

                            // A pause is sent only if the session still reports a playing state.
                            val isPlaying = mediaSession?.controller?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING

                            if (isPlaying) {
                                mediaSession?.controller?.transportControls?.pause()
                            }
                        } else {
                            // The item still exists, but its position may have shifted. Example:
                            // an item at 3 moves to 2 after item 1 is removed. If the position
                            // falls outside the queue, the library and queue disagree and an
                            // exception is thrown.
                            val index = MediaLibrary.indexOf(metadata.description.mediaId ?: "")

                            mQueueIndex = index

                            if (index < 0 || index >= MediaLibrary.getQueueItems().size) {
                                throw IndexOutOfBoundsException("Discrepancy between playlist items and filesMap in MusicLibrary. mQueueIndex: $mQueueIndex; playlist size: ${MediaLibrary.getQueueItems().size}")
                            }
                        }
                    }

                    // The refreshed queue is published in every case.
                    mediaSession?.setQueue(queue)
                }
            }
        }

        // Moves forward by AppNotifications.getForwardStepSeconds × 1000 ms, capped at the duration.
        // Example: position 10000, value 5, duration 12000 gives 15000, capped to 12000.
        override fun onFastForward() = onSeekTo(
            ((playbackAdapter?.currentPosition ?: -1) + AppNotifications.getForwardStepSeconds(this@MusicService) * 1000).coerceAtMost(
                playbackAdapter?.duration ?: -1
            ).toLong()
        )

        override fun onPause() {
            // A pause request is handled by the adapter's onBecomingNoisy.
            playbackAdapter!!.onBecomingNoisy()
        }

        override fun onPlay() {
            if (!hasQueue()) {
                return
            }

            // Metadata is null on first play and after every index change, so onPrepare loads it.
            // If onPrepare returns early, the metadata stays null and nothing plays.
            if (currentMetadata == null) {
                onPrepare()
            }

            currentMetadata?.let { metadata ->
                try {
                    // Handing the metadata to the adapter starts the item; a RuntimeException from
                    // it is logged and not rethrown.
                    playbackAdapter!!.setMetadata(metadata)
                    Log.d(TAG, "onPlayFromMediaId: MediaSession active")
                } catch (e: RuntimeException) {
                    Log.e(TAG, e.message, e)
                }
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)

            val mediaItems = MediaLibrary.getMediaItems()

            // An unknown media id gives null metadata and the request is ignored.
            MediaLibrary.getMetadata(mediaId ?: "")?.let { metadata ->
                val index = MediaLibrary.indexOf(metadata.description.mediaId ?: "")

                // The index is accepted only inside the item list. Picking the already current
                // item keeps currentMetadata, so onPlay() reuses it.
                if (index >= 0 && index < mediaItems.size) {
                    if (mQueueIndex != index) {
                        currentMetadata = null
                        mQueueIndex = index
                    }

                    onPlay()
                }
            }
        }

        override fun onPrepare() {
            val queue = MediaLibrary.getQueueItems()

            // Returns only when no index is chosen and the queue is empty.
            if (mQueueIndex < 0 && queue.isEmpty()) {
                return
            }

            // -1 becomes 0, the first item.
            mQueueIndex = if (mQueueIndex < 0) 0 else mQueueIndex

            val mediaId = queue[mQueueIndex].description.mediaId

            // A queue id with no library entry means the two lists are out of sync, and a
            // NullPointerException is thrown.
            currentMetadata = MediaLibrary.getMetadata(mediaId ?: "")
                ?: throw NullPointerException("mPrepared media is null! mediId is $mediaId MusicLibrary is not in sync with ARFilesManager? Or perhaps mMusicLibrary is not in sync with mPlaylist")

            mediaSession!!.setMetadata(currentMetadata)

            // The session is activated only when it is not already active.
            if (!mediaSession!!.isActive) {
                mediaSession!!.isActive = true
            }
        }

        // Moves back by AppNotifications.getRewindStepSeconds × 1000 ms, never below 0. Example: position
        // 3000, value 5 gives -2000, which becomes 0.
        override fun onRewind() = onSeekTo(
            ((playbackAdapter?.currentPosition ?: -1) - AppNotifications.getRewindStepSeconds(this@MusicService) * 1000).coerceAtLeast(
                0
            ).toLong()
        )

        override fun onSeekTo(position: Long) {
            playbackAdapter!!.seekTo(position)
        }

        override fun onSetRepeatMode(mode: Int) {
            playbackAdapter?.setRepeatMode(mode)
        }

        override fun onSetShuffleMode(mode: Int) {
            playbackAdapter?.setShuffleMode(mode)
        }

        override fun onSkipToNext() {
            if (!hasQueue()) {
                return
            }

            // Pre-increments and then takes the modulo, so the index wraps. Example: with 5 items,
            // 4 becomes 0, and -1 also becomes 0.
            mQueueIndex = ++mQueueIndex % MediaLibrary.getMediaItems().size
            currentMetadata = null
            onPlay()
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Create a new MediaSession.
        mediaSession = MediaSessionCompat(this, "AudioRecMusicService")
        mediaCallback = MediaSessionCallback()

        mediaSession!!.setCallback(mediaCallback)
        // Lets the session receive media button, transport and queue commands.
        mediaSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
        // Publishing the token lets media browser clients connect to this session.
        setSessionToken(mediaSession!!.sessionToken)

        mMediaNotificationManager = PlayerNotificationManager(this)

        // The adapter reports its playback events to this PlaybackListener.
        playbackAdapter = MediaPlayerAdapter(this, PlaybackListener())

        // Register playlist refresh receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
            playlistRefreshReceiver,
            IntentFilter("refresh_playlist")
        )

        Log.d(
            TAG,
            "onCreate: MusicService creating MediaSession, and PlayerNotificationManager"
        )
    }

    private inner class PlaybackNotifier {
        fun stopForegroundService() {
            if (isForeground) {
                // Removes the notification; stopSelf then ends the started state that
                // startOrUpdateForeground began.
                stopForeground(true)
                stopSelf()
                isForeground = false
            }
        }

        fun startOrUpdateForeground(state: PlaybackStateCompat) {
            val metadata: MediaMetadataCompat? = playbackAdapter?.currentMetadata
            val token = sessionToken

            // Without current metadata or a session token, no notification is built and the
            // service is not started.
            if (metadata == null || token == null) {
                return
            }

            val notification = mMediaNotificationManager.createNotification(metadata, state, token)

            // Starting itself keeps the service alive after clients unbind. A service started this
            // way must call startForeground promptly, which the code below does on every call.
            // Below O, ContextCompat starts it as a plain started service.
            if (!isForeground) {
                ContextCompat.startForegroundService(
                    this@MusicService,
                    Intent(this@MusicService, MusicService::class.java)
                )

                isForeground = true
            }

            // From R on, the foreground type is media playback; on Q the type is 0. Below Q, the
            // two-argument call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    PlayerNotificationManager.notificationId,
                    notification,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
                )
            } else {
                startForeground(PlayerNotificationManager.notificationId, notification)
            }
        }

        fun showPausedNotification(state: PlaybackStateCompat) {
            // Ends foreground status but keeps the notification, which notify then updates in
            // place under the same id. isForeground is not changed here, so a later play only
            // calls startForeground again.
            stopForeground(false)

            val metadata: MediaMetadataCompat? = playbackAdapter?.currentMetadata
            val token = sessionToken

            if (metadata == null || token == null) {
                return
            }

            val notification = mMediaNotificationManager.createNotification(metadata, state, token)
            mMediaNotificationManager.notificationManager
                .notify(PlayerNotificationManager.notificationId, notification)
        }
    }

    private inner class PlaybackListener : PlaybackCallback() {
        private val notifier = PlaybackNotifier()

        override fun onPlaybackStopped() {
            // When an item ends, shuffle-all takes priority over repeat-all; with neither set,
            // nothing follows.
            if (playbackAdapter?.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                mediaSession?.controller?.transportControls?.sendCustomAction("shuffle_to_next", Bundle())
            } else if (playbackAdapter?.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {
                mediaSession?.controller?.transportControls?.skipToNext()
            }
        }

        override fun onStateChanged(state: PlaybackStateCompat) {
            // Every state is published on the session before the notification is handled.
            mediaSession!!.setPlaybackState(state)

            when (state.state) {
                PlaybackStateCompat.STATE_PLAYING -> notifier.startOrUpdateForeground(state)

                PlaybackStateCompat.STATE_PAUSED -> notifier.showPausedNotification(state)

                PlaybackStateCompat.STATE_STOPPED -> notifier.stopForegroundService()

                // An error shows the same notification as a pause, plus a short error toast.
                PlaybackStateCompat.STATE_ERROR -> {
                    notifier.showPausedNotification(state)
                    Toast.makeText(this@MusicService, R.string.error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        // Tears down in order: the notification manager, the player, the session, and then the
        // refresh receiver.
        mMediaNotificationManager.onDestroy()
        playbackAdapter!!.stop()

        mediaSession!!.release()
        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released")

        // Unregister playlist refresh receiver
        playlistRefreshReceiver.release()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(playlistRefreshReceiver)

        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Removing the app's task from recents stops the service.
        stopSelf()
    }

    companion object {
        private const val TAG = "MusicService"
    }
}
