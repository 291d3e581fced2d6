/*
 * Keeps a seek bar in step with a media session. setMediaBrowserHelper registers an inner
 * controller callback, which sets max from each new item's duration. While playing, that callback
 * runs a linear ValueAnimator from the reported position to max over the remaining time scaled by
 * playback speed. Progress changes, whether from the animator or the user, reach ProgressListeners
 * through the bar's own SeekBarListener. That listener also flags touching so the animator stops
 * during a drag, and it seeks the session when the drag ends. disconnect or a null helper
 * unregisters the callback.
 */
package audiorec.com.gui.playback.ui

import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar

import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.media.MediaBrowserHelper
import app.playback2.ProgressListener

class PlayerSeekBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet
) : AppCompatSeekBar(context, attrs) {

    /**
     * Non-null only while registered with a helper; disconnect needs both this and
     * mediaBrowserHelper set.
     */
    private var playerController: ControllerCallback? = null
    internal var mediaBrowserHelper: MediaBrowserHelper? = null
    private var animator: ValueAnimator? = null
    internal val listeners = ArrayList<ProgressListener>()
    /**
     * True during a user drag; set by SeekBarListener and read on each animator update.
     */
    internal var touching = false
    private val seekBarListener = SeekBarListener(this)

    init {

        // Calls super because the override below throws.
        super.setOnSeekBarChangeListener(seekBarListener)

    }

    //! not usable
    override fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener?) {
        // Keeps seekBarListener as the only listener; outside code receives changes through
        // addListener instead.
        throw UnsupportedOperationException("Cannot add listener to PlayerSeekBar")
    }

    fun addListener(l: ProgressListener) {
        // A listener that is already present is not added again, so it is never notified twice.
        if (!listeners.contains(l))
            listeners.add(l)
    }

    fun disconnect() {

        // Unregister ourselves from the MediaBrowserHelper,
        // so we won't receive any more callbacks.
        val helper = mediaBrowserHelper
        val callback = playerController
        // If either is null, nothing is unregistered or cleared.
        if (helper != null && callback != null) {
            helper.unregisterCallback(callback)
            playerController = null
            mediaBrowserHelper = null
        }
    }


    fun removeListener(listener: ProgressListener?) {
        listeners.remove(listener)
    }


    /**
     * Set the [MediaBrowserHelper] so that we can retrieve the current
     * [MediaControllerCompat].
     */
    fun setMediaBrowserHelper(helper: MediaBrowserHelper?) {

        if (helper != null) {
            // Register ourselves with the MediaBrowserHelper,
            // which will notify us of changes in the metadata and
            // playback state.
            playerController = ControllerCallback()
            helper.registerCallback(playerController!!)
        } else {
            // This is the previously stored helper, shadowing the null argument, because the field
            // is only replaced after this branch.
            val helper = mediaBrowserHelper
            val callback = playerController
            if (helper != null && callback != null) {
                helper.unregisterCallback(callback)
                playerController = null
            }

        }
        mediaBrowserHelper = helper

    }

    private inner class ControllerCallback : MediaControllerCompat.Callback(),
            ValueAnimator.AnimatorUpdateListener {

        private var maxUpdated = false
        private var mediaId: String? = null

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            // Missing metadata or duration gives max 0, and progress restarts at 0 for the new
            // item.
            max = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)?.toInt() ?: 0
            progress = 0
            mediaId = metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)

            // Any running animation is cancelled first, so only one animator writes progress.
            animator?.cancel()
            animator = null
            when (state?.state) {
                PlaybackStateCompat.STATE_PLAYING -> Log.i("PlayerSeekBar", "STATE_PLAYING")
                PlaybackStateCompat.STATE_PAUSED -> Log.i("PlayerSeekBar", "STATE_PAUSED")
                PlaybackStateCompat.STATE_STOPPED -> Log.i("PlayerSeekBar", "STATE_STOPPED")
                else -> Log.i("PlayerSeekBar", "PlaybackState: ${state?.state}")
            }

            val position = state?.position?.toInt() ?: 0
            // Setting progress makes SeekBar call onProgressChanged with fromUser false, which
            // passes the change on to the ProgressListeners.
            progress = position


            if (state != null && state.state == PlaybackStateCompat.STATE_PLAYING) {
                // A duration in the state's extras overrides max when it differs; the default of
                // -1 stands for absent. maxUpdated only feeds the crash keys below.
                val duration = state.extras
                        ?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)?.toInt()
                        ?: -1
                if (duration > -1 && duration != max) {
                    max = duration
                    maxUpdated = true
                } else
                    maxUpdated = false

                val realMax = max
                var distance = realMax - position

                val speed = state.playbackSpeed
                // Int divided by Float speed: position 30000, max 90000 and speed 2.0 give 60000 /
                // 2.0 = 30000 ms of animation. Speed 0 with a positive distance yields Infinity,
                // which toInt turns into Int.MAX_VALUE.
                var time = (distance / speed).toInt()

                // A position past max clamps to 0. Should building the animator still throw, the
                // catch records the playback state before rethrowing.
                if (time < 0)
                    time = 0

                animator = try {
                    ValueAnimator.ofInt(position, realMax)
                            .setDuration(time.toLong())
                } catch (e: Exception) {

                    // Stores the state, ids and extras as Crashlytics custom keys. In the extras
                    // lookups, -3 marks a missing key and -4 missing extras.
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    //@formatter:off
                    crashlytics.setCustomKey(
                            "FILENAME",
                            state.extras?.getString(
                                    "DEBUG_FILENAME",
                                    "")
                                    ?: "")

                    crashlytics.setCustomKey("ORIGINAL_FILENAME", mediaId.orEmpty())
                    crashlytics.setCustomKey("FINAL_POSITION", position)
                    crashlytics.setCustomKey("FINAL_MAX", max)
                    crashlytics.setCustomKey("STATE", state.state)
                    crashlytics.setCustomKey("PLAYBACK_SPEED", state.playbackSpeed)
                    crashlytics.setCustomKey("MAX_WAS_UPDATED", maxUpdated)
                    crashlytics.setCustomKey("DEBUG_MEDIA_PLAYER_DURATION",
                            state.extras?.getLong(
                                    "DEBUG_MEDIA_PLAYER_DURATION", -3L)
                                    ?: -4L)
                    crashlytics.setCustomKey("DEBUG_MEDIA_PLAYER_CURRENT_POSITION",
                            state.extras?.getLong(
                                    "DEBUG_MEDIA_PLAYER_CURRENT_POSITION", -3L)
                                    ?: -4L)
                    crashlytics.setCustomKey("STACK_TRACE",
                            state.extras?.getString(
                                    "DEBUG_STACKTRACE", "")
                                    ?: "")
                    crashlytics.setCustomKey("STATE_DURATION",
                            state.position
                    )
                    //@formatter:on

                    throw e
                }

                // A linear interpolator moves progress at a constant rate, matching steady
                // playback at the given speed.
                animator!!.interpolator = LinearInterpolator()
                animator!!.addUpdateListener(this)
                animator!!.start()
            }
        }


        override fun onAnimationUpdate(animation: ValueAnimator) {
            // During a drag the animation is cancelled rather than overwriting the user's
            // position. Nothing here restarts it, so the bar stays still until the next playback
            // state change builds a new animator.
            if (touching) {
                animation.cancel()
                return
            }
            val value = animation.animatedValue as Int
            progress = value
        }
    }
}
