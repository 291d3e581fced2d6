/*
 * Operations that recording states call from perform: start a new recording, which reports a
 * Boolean, continue from a position and offset, pause, stop or abort.
 */
package app.recording

import recording.AmplitudeListener
import recorder.RecorderCallback

interface RecordingController {

    fun startFrom(recordingPath: String,
                  startPosition: Long,
                  startOffset: Long,
                  recordingCallback: RecorderCallback,
                  amplitudeObserver: AmplitudeListener)

    fun stop()

    fun abort()

    fun start(recordingPath: String,
              recordingCallback: RecorderCallback,
              amplitudeObserver: AmplitudeListener):Boolean

    fun pause()
}
