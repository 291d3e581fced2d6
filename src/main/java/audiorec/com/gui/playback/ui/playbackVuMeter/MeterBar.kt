/*
 * Models one animated bar of a playback meter as a RectF that a parent view draws. A single
 * ValueAnimator drives two named float properties, the left edge and the top edge. Each update
 * rebuilds the bounds with a fixed width and bottom, then calls the Callback so the owner redraws.
 * While the bar is PLAYING it loops: when a step finishes, it picks a new random level and
 * animates to it, through an end listener on API 26 and later and through an infinite-repeat
 * listener below that. Call layout before any animation, because the sizes come from it; attach
 * installs the listeners and detach removes them.
 */
package audiorec.com.gui.playback.ui.playbackVuMeter

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.random.Random

/**
 * duration is the length of a level step; animateToRandomLevel restores it after animateTo has
 * replaced it.
 */
class MeterBar internal constructor(private val duration: Long) {
    /**
     * A quarter of the parent height; each level moves the top edge by this much.
     */
    private var capHeight: Float = 0.toFloat()
    private var bounds = RectF(0f, 0f, 0f, 0f)
    private var barWidth: Float = 0.toFloat()

    private val animator: ValueAnimator = ValueAnimator()

    /**
     * Always holds a value from 1 to 4; starting at 1 means the first random level is 2, 3 or 4.
     */
    private var currentLevel = 1

    /**
     * The owner checks for IDLE to decide whether the bar still needs layout, and for PAUSED to
     * slide it back when playback resumes.
     */
    var state: Int = IDLE
        private set

    private var callback: Callback? = null

    init {
        animator.duration = duration
        animator.interpolator = AccelerateDecelerateInterpolator()
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun detach() {
        // The state becomes STOP before the cancel, so any end callback that the cancel fires does
        // not start another level.
        stopAnimation(false)
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
    }

    fun layout(left: Float, width: Float, parentHeight: Float) {
        barWidth = width
        // Example: a parentHeight of 40 gives a capHeight of 10, so the bar starts 10 tall, from
        // top 30 to bottom 40.
        capHeight = parentHeight / 4
        bounds = RectF(
            left,
            parentHeight - capHeight,
            left + barWidth,
            parentHeight
        )
    }

    fun draw(canvas: Canvas, paint: Paint) {
        canvas.drawRoundRect(bounds, BAR_RADIUS, BAR_RADIUS, paint)
    }

    fun attach() {
        // Resetting to IDLE makes the owner lay the bar out again before it next animates.
        state = IDLE

        val updateListener: AnimatorUpdateListener
        val listener: AnimatorListener

        // From API 26 the level loop continues when an animation ends, below that on repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val endListener = EndListener()
            updateListener = endListener
            listener = endListener
        } else {
            val repeatListener = RepeatListener()
            updateListener = repeatListener
            listener = repeatListener
        }

        // attach runs on every window attach and every show, so old listeners are removed first to
        // avoid duplicates.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.addUpdateListener(updateListener)
        animator.addListener(listener)
    }

    internal inner class RepeatListener : AnimatorUpdateListener, AnimatorListener {

        override fun onAnimationUpdate(animation: ValueAnimator) {
            updateBounds(animation)
        }

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {
            // Stops the infinite repeat; the new step started next sets its own repeat count.
            animation.cancel()
            if (state == PLAYING) {
                animateToRandomLevel()
            }
        }
    }

    internal inner class EndListener : AnimatorUpdateListener, AnimatorListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            updateBounds(animation)
        }

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            animation.cancel()
            // The loop continues only while PLAYING, so pause and stopAnimation end it.
            if (state == PLAYING) {
                animateToRandomLevel()
            }
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    fun animateTo(x: Float, y: Float, duration: Long) {
        animator.cancel()
        // This duration stays in place until the next random level step restores the bar's own
        // duration.
        animator.duration = duration
        startAnimation(bounds.left, x, bounds.top, y)
    }

    fun animateToPlaying(x: Float, y: Float, duration: Long) {
        state = PLAYING
        animateTo(x, y, duration)
    }

    fun updateBounds(animation: ValueAnimator) {
        val yPos = animation.getAnimatedValue(KEY_Y_POS)
        // When a property is absent, the current edge is kept.
        val top: Float = (yPos as? Float) ?: bounds.top
        val xPos = animation.getAnimatedValue(KEY_X_POS)
        val left = (xPos as? Float) ?: bounds.left
        // Only left and top move; width and bottom stay fixed, so the bar grows and shrinks from
        // the bottom up.
        bounds = RectF(left, top, left + barWidth, bounds.bottom)

        callback?.onChanged()
    }

    fun pause() {
        state = PAUSED
        // PAUSED is set before the cancel so the listeners do not restart the level loop.
        animator.cancel()
    }

    fun stopAnimation(andReset: Boolean = true) {
        state = STOP
        animator.cancel()

        if (andReset) {
            // Animates the top down to the bottom, which collapses the bar to zero height in
            // place.
            animator.repeatCount = 0
            startAnimation(bounds.left, bounds.left, bounds.top, bounds.bottom)
        }
    }

    private fun animateToRandomLevel() {
        animator.duration = duration
        currentLevel = randomLevel(currentLevel)
        // y is a top coordinate, and the clamp keeps the bar at least one cap tall. Example: with
        // capHeight 10 and bottom 40, level 1 puts the top at 10, and levels 3 and 4 both put it
        // at 30.
        val y = currentLevel * capHeight
        startAnimation(
            bounds.left, bounds.left,
            bounds.top,
            Math.min(y, bounds.bottom - capHeight)
        )
    }

    fun startLevelLoop() {
        state = PLAYING
        animateToRandomLevel()
    }

    private fun startAnimation(startX: Float, endX: Float, startY: Float, endY: Float) {
        val propertyY = PropertyValuesHolder.ofFloat(KEY_Y_POS, startY, endY)
        val propertyX = PropertyValuesHolder.ofFloat(KEY_X_POS, startX, endX)
        animator.setValues(propertyX, propertyY)
        // Below API 26 the level loop goes on from the repeat callback, so a PLAYING step repeats.
        animator.repeatCount = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && state == PLAYING) ValueAnimator.INFINITE else 0
        animator.start()
    }

    // Picks a level from 1 to 4 that differs from the current one.
    private fun randomLevel(currentLevel: Int): Int {
        var level = currentLevel
        while (level == currentLevel) {
            // The upper bound of nextInt is exclusive; each draw repeats the current level with
            // chance 1/4.
            level = Random.nextInt(1, 5)
        }
        return level
    }

    interface Callback {

        fun onChanged()
    }

    companion object {

        /**
         * Bar states, which the owner reads through state.
         */
        const val IDLE = 0
        const val PLAYING = 1
        const val PAUSED = 2
        const val STOP = 3

        /**
         * startAnimation and updateBounds must both use these names for the values to be found.
         */
        private const val KEY_X_POS = "xPosition"
        private const val KEY_Y_POS = "yPosition"
        private const val BAR_RADIUS = 1f
    }
}
