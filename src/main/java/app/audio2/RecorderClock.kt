/*
 * Measures recording time across pauses. Finished running spans add up in accumulatedTime, and
 * resumedAt marks the start of the current span, with zero meaning paused. start seeds the total,
 * pause folds the running span in, and resume opens a new span.
 */
package app.audio2

import android.util.Log

class RecorderClock {
    private var resumedAt: Long = 0L
    private var accumulatedTime: Long = 0L

    var stopTime: Long = 0L
        private set

    val elapsedTime: Long
        get() {
            val now = System.currentTimeMillis()
            // For example, 5000 ms accumulated and a resume 2000 ms ago gives 7000; while paused
            // only the accumulated total counts.
            return accumulatedTime + if (resumedAt == 0L) { 0L } else { (now - resumedAt) }
        }

    fun start(alreadyElapsed: Long, stopTimeMillis: Long) {
        if (resumedAt != 0L) { Log.w("RecorderClock", "Clock already started, resetting now...") }
        reset()
        this.accumulatedTime = alreadyElapsed
        this.resumedAt = System.currentTimeMillis()
        // A stopTimeMillis of -1 takes the current time as the stop time.
        this.stopTime = if (stopTimeMillis == -1L) {
           System.currentTimeMillis()
        } else {
            stopTimeMillis
        }
    }

    fun reset() {
        this.accumulatedTime = 0L
        this.resumedAt = System.currentTimeMillis()
    }

    fun pause() {
        // A clock already paused (resumedAt zero) has nothing more to add.
        if (resumedAt != 0L) accumulatedTime += System.currentTimeMillis() - resumedAt
        resumedAt = 0L
    }

    fun resume() {
        resumedAt = System.currentTimeMillis()
    }
}
