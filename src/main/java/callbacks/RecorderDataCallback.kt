package callbacks

/** Type 0: recording started; [newFile] is true when it writes a new file rather than resuming one. */
class RecorderDataCallback(val newFile: Boolean) : RecorderCallbackData(0)
