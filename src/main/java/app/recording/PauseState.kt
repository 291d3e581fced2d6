/*
 * A recording state whose perform step makes the attached controller pause.
 */
package app.recording

class PauseState : RecordingState() {
    override fun perform() {
        // Needs a prior attach; otherwise controller!! throws NullPointerException.
        controller!!.pause()
    }
}
