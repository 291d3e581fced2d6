package callbacks

/** Type 0: recording started; [appended] is true when it continues an existing file (an append). */
class RecorderDataCallback(val appended: Boolean) : RecorderCallbackData(0)
