package callbacks

/** Type 2: recording stopped; [path] is the finished file. */
class FileMessage(val path: String) : RecorderCallbackData(2)
