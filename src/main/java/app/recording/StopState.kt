package app.recording

class StopState : RecordingState() {
    override fun perform() {
        // Throws NullPointerException if attach was not called first.
        controller!!.stop()
    }
}
