/*
 * Keeps the recorder screen's timer text current. A Runnable posted on the view's own message
 * queue calls refresh and then posts itself again, so one post keeps the loop going until it is
 * removed. start and resume (re)arm that loop, and stop and detaching from the window cancel it,
 * so ticking never continues past the view's life. refresh formats RecorderManager's elapsed
 * milliseconds as hours, minutes and seconds.
 */
package audiorec.com.gui.recorder

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.audioRec.R
import java.util.Locale

/**
 * The recorder's centre card: shows the elapsed recording time in its timer child, read from
 * [RecorderManager] twice a second between [start] (or [resume]) and [stop].
 */
class RecordingCardsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            postDelayed(this, TICK_MILLIS)
        }
    }

    fun start() {
        // Removing any pending tick first keeps repeated start or resume calls from running two
        // loops side by side.
        removeCallbacks(ticker)
        post(ticker)
    }

    fun resume() = start()

    fun stop() {
        removeCallbacks(ticker)
    }

    /**
     * Shows the elapsed time of a running or paused recording, and zero when the recorder is idle.
     */
    fun refresh() {
        // Returns quietly when the layout has no timer_text child, so a tick that comes before
        // inflation does nothing.
        val timer = findViewById<TextView>(R.id.timer_text) ?: return
        val manager = RecorderManager.instance
        // Integer division drops the milliseconds, and an idle recorder shows 00:00:00. For
        // example, 3,725,400 ms gives 3725 s, which prints as 01:02:05 (3725 / 3600 = 1, 3725 / 60
        // % 60 = 2, 3725 % 60 = 5).
        val seconds = if (manager.isRecording || manager.isPaused) manager.elapsedTime / 1000 else 0
        timer.text = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val TICK_MILLIS = 500L
    }
}
