/*
 * A state that continues recording into the inherited path, starting from startPosition and
 * startOffset. attach must be called before perform, or controller!! throws a
 * NullPointerException.
 */
package app.recording

import recording.AmplitudeListener
import recording.RecordingData
import recorder.RecorderCallback

class StartFromState(
    originalRecordingPath: String,
    private val startPosition: Long,
    private val startOffset: Long,
    recordingData: RecordingData,
    recordingCallback: RecorderCallback,
    recordingAmplitudeObserver: AmplitudeListener
) : StartState(originalRecordingPath, recordingData, recordingCallback, recordingAmplitudeObserver) {

    override fun perform() {
        controller!!.startFrom(recordingPath, startPosition, startOffset, recordingCallback, recordingAmplitudeObserver)
    }
}
