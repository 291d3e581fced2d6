package callbacks

/** Type 6: a message for the user, shown as a toast of the given duration (Toast.LENGTH_*). */
class MessageEvent(val message: String, val duration: Int) : RecorderCallbackData(6)
