/*
 * A range bar that mirrors media playback: it animates its progress marker while the controller
 * plays, seeks the controller when the user drags the marker, and can pause playback once progress
 * reaches a stop tick. PlaybackSyncListener receives controller events, sizes the ticks on
 * PREPARED, and starts a linear ValueAnimator on play or seek, whose millisecond values
 * onAnimationUpdate turns into whole-second ticks. TrimRangeListener tracks touches, moves the
 * stop point with the right thumb and forwards changes to callback. isTracking, stopPoint and
 * animator are shared across these paths.
 */
package audiorec.com.gui.playback.trim

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.animation.LinearInterpolator
import rangebar.RangeBar

class PlayerRangeBar(context: Context?, attrs: AttributeSet) :
    RangeBar(context, attrs), ValueAnimator.AnimatorUpdateListener {

    var callback: RangeCallback? = null
    private var animator: ValueAnimator? = null
    /**
     * -1 means no stop point; any other value is a tick index in seconds at which playback is
     * toggled off.
     */
    private var stopPoint = -1

    var playbackController: MediaPlayerController? = null
        set(value) {
            if (value != null) {
                value.addCallback(playbackListener)
            } else {
                // Passing null detaches the listener from the current controller before the field
                // is cleared.
                field?.removeCallback(playbackListener)
            }
            field = value
        }

    private val playbackListener = PlaybackSyncListener()

    private var isTracking = false

    init {
        // Calls the superclass directly because this class's own override throws, so the internal
        // listener is the only one ever installed.
        super.setOnRangeBarChangeListener(TrimRangeListener())
    }

    fun setStopPoint(stopPoint: Int) {
        this.stopPoint = stopPoint
    }

    override fun setOnRangeBarChangeListener(
        onRangeBarChangeListener: RangeBar.OnRangeBarChangeListener?
    ) {
        // Outside code observes changes through callback instead.
        throw UnsupportedOperationException("Cannot add listener to PlayerRangeBar")
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // A touch in progress cancels the animation so it does not fight the drag; a new one
        // starts when the controller reports a seek.
        if (isTracking) {
            animation.cancel()
            return
        }

        val animVal = (animation.animatedValue as Int)
        // Integer division truncates, so 2999 ms gives tick 2.
        val animProgress = animVal / 1000

        // stop playback if we are at our stop time
        if (stopPoint > -1 && animProgress >= stopPoint) {
            playbackController?.togglePlayPause()
            invalidate()
            // The stop point fires once: it is cleared after toggling so later updates only move
            // the marker.
            stopPoint = -1
        } else {
            setProgress(animProgress)
            callback?.onProgressChanged(animProgress)
        }
    }

    private inner class TrimRangeListener : RangeBar.OnRangeBarChangeListener {
        override fun onTouchStarted() {
            Log.e("test", "onStartTracking")
            isTracking = true
        }

        override fun onTouchEnded() {
            Log.e("test", "onEndTracking")
            isTracking = false
        }

        override fun onRangeChangeListener(
            rangeBar: RangeBar?,
            leftIndex: Int,
            rightIndex: Int,
            leftLabel: String?,
            rightLabel: String?
        ) {
            // Only an existing stop point follows the right thumb; dragging that thumb to 40 makes
            // the stop tick 40.
            if (stopPoint > -1) {
                stopPoint = rightIndex
            }
            // notify those that care
            callback?.onRangeChanged(
                getLeftIndex(),
                getRightIndex()
            )
        }

        override fun onProgressTouchEnded() {
            invalidate();
        }

        override fun onProgressChangeListener(
            rangeBar: RangeBar?,
            newTick: Int,
            tickValue: String?
        ) {

            // handle remove stop point if it has passed the tick
            if (stopPoint > -1 && newTick >= stopPoint) {
                stopPoint = -1
            }

            // Ticks are seconds, so tick 7 seeks to 7000 ms.
            val timeOffset = (newTick) * 1000;
            playbackController?.seekTo(timeOffset, true)
            callback?.onProgressChanged(newTick)
        }
    }

    inner class PlaybackSyncListener :
        MediaPlayerController.PlaybackCallback {
        override fun onSeek(
            timeMilliSeconds: Int,
            isCurrentTimeOffset: Boolean
        ) {
            // Only seeks reported as current-time offsets restart the animation from the new
            // position.
            if (isCurrentTimeOffset) {
                startAnimation()
            }
        }

        override fun onStateChanged(state: Int) {
            // Every state change ends the current animation, and only STATE_PLAYING starts a new one.
            animator?.cancel()
            animator = null
            when (state) {
                MediaPlayerController.STATE_PLAYING -> {
                    startAnimation()
                }

                MediaPlayerController.STATE_PREPARED -> {

                    // get the duration
                    val duration = playbackController?.duration ?: -1

                    // if the duration exists
                    if (duration > -1) {
                        // get it in seconds
                        val durationSeconds = duration / 1000

                        // only when it is longer than a second
                        if (durationSeconds > 1) {
                            // setup the range bar
                            setTickStart(0f)
                            setTickInterval(1f)
                            // A 90500 ms track gives durationSeconds 90 and ticks 0 through 90.
                            setTickEnd(durationSeconds.toFloat())
                            setProgress(0)
                        }
                    }
                }
            }
        }

        override fun onCompleted() {

        }

        private fun startAnimation() {
            playbackController?.let { controller ->
                if (controller.isPlaying) {
                    // The animation runs for exactly the remaining time, so its value tracks the
                    // playback position in real time, for example from 30000 to 90000 over 60
                    // seconds.
                    val totalTime = playbackController?.duration ?: -1
                    val currentTime = playbackController?.currentPosition ?: 0

                    // Cancelling first keeps two animators from updating the bar at once.
                    animator?.cancel()
                    animator = ValueAnimator.ofInt(currentTime, totalTime)
                        .setDuration((totalTime - currentTime).toLong())
                    animator!!.interpolator = LinearInterpolator()
                    animator!!.addUpdateListener(this@PlayerRangeBar)
                    animator!!.start()
                }
            }
        }
    }

    /**
     * Both methods receive tick indices, which are seconds, not milliseconds.
     */
    interface RangeCallback {
        fun onRangeChanged(leftIndex: Int, rightIndex: Int)
        fun onProgressChanged(progress: Int)
    }
}
