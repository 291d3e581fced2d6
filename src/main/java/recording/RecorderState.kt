package recording

/** The states of a recorder backend. */
enum class RecorderState { UNINITIALIZED, INITIALIZING, READY, RECORDING, PAUSED, STOPPED, ABORTED, ERROR }
