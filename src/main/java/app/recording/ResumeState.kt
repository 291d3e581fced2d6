package app.recording

class ResumeState : RecordingState() {
    override fun perform() {
        // Needs a prior attach; otherwise controller!! throws NullPointerException.
        controller!!.resume()
    }
}
