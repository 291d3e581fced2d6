/*
 * Picks one recorder backend from the recording's codec when constructed, then forwards control
 * calls to it while keeping a RecorderClock in step. start begins a new file with append false and
 * elapsed 0. startFrom continues with append true and the given elapsed and offset. Both go
 * through startInternal, which also resumes a paused recorder. The clock starts only after the
 * recorder reports RECORDING, and pause pauses the recorder and the clock together.
 */
package app.recording2

import android.os.Build
import android.util.Log
import core.AppContext
import app.audio.AudioSettings
import app.audio.Analytics
import app.audio2.RecorderClock
import app.errors.UserFacingException
import app.recording.RecordingController
import com.audioRec.R
import recording.AmplitudeListener
import settings.AudioEncodingType
import recorder.RecorderCallback
import callbacks.RecorderCallbackData
import callbacks.RecorderErrorData
import recording.RecorderState
import recording.RecordingData

/**
 * Recording controller that delegates to a recorder chosen by the audio encoding.
 */
class AudioRecorderImpl(data: RecordingData) : RecordingController {
    private val recorder: AbstractRecorder
    val timer = RecorderClock()

    init {
        recorder = when (data.mediaSource) {
            AudioEncodingType.AudioCodec.PCM -> PcmRecorder(data)
            AudioEncodingType.AudioCodec.MP3-> Mp3Recorder(data)
            // For AAC, devices on API 21 or later use AacRecorder and older devices use
            // Mp4AacRecorder.
            AudioEncodingType.AudioCodec.AAC -> if (Analytics.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
                                                    AacRecorder(data)
                                                else
                                                    Mp4AacRecorder(data)
            AudioEncodingType.AudioCodec.AMR -> AmrWbRecorder(data)
            else -> {
                // Any other codec makes construction fail, so every instance has a recorder.
                throw IllegalArgumentException("Unknown audio encoding passed")
            }
        }
    }

    override fun startFrom(
        recordingPath: String,
        elapsed: Long,
        offset: Long,
        callback: RecorderCallback,
        amplitudeListener: AmplitudeListener
    ) {
        // Passes append as true so elapsed and offset carry into the timer.
        startInternal(recordingPath, callback, amplitudeListener, true, elapsed, offset)
    }

    /**
     * Neither stop nor abort touches the timer.
     */
    override fun stop() = recorder.stop()

    override fun abort() = recorder.abort()

    /**
     * Passes elapsed 0 and starton -1 to timer.start unchanged.
     */
    override fun start(newRecordingFileAbsPath: String, callback: RecorderCallback, amplitudeListener: AmplitudeListener)
      = startInternal(newRecordingFileAbsPath, callback, amplitudeListener, false, 0, -1)

    override fun pause() {
        recorder.pause()
        timer.pause()
    }

    /**
     * Releases the recorder first, then its session.
     */
    open fun release() {
        recorder.releaseRecorder()
        recorder.releaseSession()
    }

    fun getElapsedTime(): Long = timer.elapsedTime

    /**
     * Only a MediaRecorderBackend reports amplitude; other backends and any exception give 0.
     */
    open fun getMaxAmplitude(): Int {
        try {
            val r = recorder
            if (r is MediaRecorderBackend) {
                return r.recorder.maxAmplitude
            }
        } catch (e: Exception) {
            Log.e(
                AudioRecorderImpl::class.java.name, e.message, e
            )
        }
        return 0
    }

    fun getFilePath(): String = recorder.outputPath

    fun isPaused(): Boolean = recorder.state == RecorderState.PAUSED

    fun isRecording(): Boolean = recorder.state == RecorderState.RECORDING

    /**
     * Returns false when prepare fails or the recorder ends in ERROR, and true otherwise.
     */
    fun startInternal(newRecordingFileAbsPath: String, callback: RecorderCallback, amplitudeListener: AmplitudeListener, append:Boolean, elapsed: Long, starton: Long): Boolean {
        // The session is attached on every call, including a resume from pause.
        recorder.setSession(amplitudeListener)
        // A paused recorder restarts with its existing output path, gain and listener, skipping prepare.
        if (recorder.state == RecorderState.PAUSED) {
            // This path returns before addListener, so resuming does not add the callback again;
            // start is called with false whatever the first start used.
            timer.resume()
            recorder.start(false)
            return recorder.state != RecorderState.ERROR
        }
        recorder.addListener(callback)

        recorder.setOutputPath(newRecordingFileAbsPath)
        // The gain is read from settings on each fresh start, so a change takes effect on the next
        // recording.
        recorder.setGain(AudioSettings.getGainFactor(AppContext.context))

        val canRecord =
            try {
                recorder.prepare(append)
            } catch (e: Exception) {
                e.printStackTrace()
                // If prepare throws, the callback gets RecorderCallbackData(5) and then a
                // user-facing error, and the method returns false without starting.
                callback.onCallback(RecorderCallbackData(5))
                callback.onCallback(
                    RecorderErrorData(
                        UserFacingException(
                            e,
                            "",
                            AppContext.context.getString(R.string.error_recording)
                        )
                    )
                )
                false
            }

        if (!canRecord)
            return false

        recorder.start(append)
        // If start leaves the recorder in any state other than RECORDING, the timer is not
        // started.
        if (recorder.state == RecorderState.RECORDING) {
            timer.start(elapsed, starton)
        }

        return recorder.state != RecorderState.ERROR
    }
}
