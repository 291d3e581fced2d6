/*
 * A recording state whose perform step makes the attached controller abort.
 */
package app.recording

class AbortState : RecordingState() {
    override fun perform() {
        // Throws NullPointerException if attach was not called first.
        controller!!.abort()
    }
}
