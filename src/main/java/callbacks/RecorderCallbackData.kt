package callbacks

/**
 * One recorder event. Types: 0 started, 1 paused, 2 stopped (file written), 3 aborted,
 * 4 recorder released, 5 start failed, 6 message for the user, 7 error.
 */
open class RecorderCallbackData(val type: Int)
