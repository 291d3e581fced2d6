/*
 * The observer contract has empty default bodies, so an implementation overrides only the events
 * it cares about and the rest do nothing. One recorder event can reach several methods in turn: a
 * stop, for instance, fits onStopped, onRecordingEnded and onStateChanged alike. A new
 * implementation must not assume it gets only one call per event.
 */
package listeners

/**
 * Observer of the recorder (RecorderManager.addObserver). RecorderServiceCallback calls, on the
 * main thread, every method that fits an event; each observer overrides the ones it needs.
 */
interface RecorderListener {
    /** Recording started (event 0). */
    fun onStarted() {}
    fun onStarted(skipAnimation: Boolean) {}
    fun onRecordingStarted() {}
    fun showFileName(isPlayback: Boolean) {}
    /** Event 0 unless it appends to an existing file: a new recording, or one resumed from pause. */
    fun onRecordingResumed() {}

    /** Paused (event 1). */
    fun onPaused() {}
    fun onRecordingPaused() {}

    /** Stopped, the file is written (event 2). */
    fun onStopped() {}
    fun onRecordingStopped() {}

    /** Aborted, the file is deleted (event 3). */
    fun onAborted() {}
    fun onRecordingAborted() {}
    fun onRecordingRemoved(resetTime: Boolean) {}

    /** The recording is over: stopped, aborted or failed to start (events 2, 3, 5). */
    fun onRecordingEnded() {}
    fun hideFileName() {}

    /** The recorder was released and is idle again (event 4, and after a failed start). */
    fun onIdle() {}
    fun onReset() {}

    /** Any of the events 0 to 5. */
    fun onStateChanged() {}

    /** RecorderManager.release(): the recorder service is unbound. */
    fun onRelease() {}
}
