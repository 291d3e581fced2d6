/*
 * A state whose perform starts a new recording at recordingPath through the attached controller.
 * attach must come first, or controller!! throws.
 */
package app.recording

import recording.AmplitudeListener
import recording.RecordingData
import recorder.RecorderCallback

open class StartState(val recordingPath: String,
                 val recordingData: RecordingData,
                 var recordingCallback: RecorderCallback,
                 val recordingAmplitudeObserver: AmplitudeListener
) : RecordingState() {

    override fun perform() {
        controller!!.start(recordingPath, recordingCallback, recordingAmplitudeObserver)
    }
}
