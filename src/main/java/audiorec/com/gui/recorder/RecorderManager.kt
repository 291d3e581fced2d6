package audiorec.com.gui.recorder

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.Analytics
import app.audio.AudioSettings
import files.AmplitudeObserver
import melvarex.RecorderServiceBoundReceiver
import app.recording.PauseState
import app.recording.StartFromState
import app.recording.StartState
import states.StopRecordingState
import app.recording.AbortState
import app.recording3.ImportedRecording
import app.recording3.Recording
import audiorec.com.gui.services.RecorderServiceManager
import audiorec.com.gui.widget.RecordingWidgetProvider
import com.audioRec.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import listeners.RecorderListener
import recorder.callback.RecorderServiceCallback
import recording.AnalyticsEvent
import recording.RecordingData
import recordpath.PathProviderHolder
import settings.AudioEncodingType
import settings.SettingsRegistry
import core.AppContext
import recording.RecorderState
import java.io.File
import preferences.AppPreferences

/**
 * This class enables you to record new recordings, append new data to an existing recording, manage recorder actions like pausing or stopping a started
 * recording, retrieve a started recording's state or release the recorder objects.
 *
 *
 * Internally it uses the [RecorderServiceManager] singleton object for managing the recording process.
 * If you want to listen for recorder events inside of a presenter, you can add listeners using public methods [addObserver]
 * and remove them using [removeObserver].
 */
class RecorderManager private constructor() : RecorderServiceBoundReceiver.Listener {


    /**
     * Records which request arrived while the service was unbound. Only one is kept, so a later
     * start or append overwrites an earlier pending one.
     */
    private enum class TriggeredAction {
        TriggeredActionNone, TriggeredActionRecord, TriggeredActionAppendRecording
    }

    // variable tracks the action requested while the recording service is still being bound.
    // If startRecording() or appendRecording() is triggered, but recording service is not yet bound, this variable enables triggering that method
    // right after the service from
    // RecorderServiceManager.bindRecorderService() is bound
    private var triggeredAction: TriggeredAction? = null

    // receives the broadcast sent once the recording service is bound
    private var recorderConnection: RecorderServiceBoundReceiver? = null
    private val  serviceManager: RecorderServiceManager = RecorderServiceManager.getInstance()
    private  val serviceCallback: RecorderServiceCallback = RecorderServiceCallback(this)



    /**
     * Adds a [RecorderListener] listener to the observers list
     */
    fun addObserver(observer: RecorderListener) {
        // Duplicates are skipped, so each observer receives every event once.
        synchronized(observers) {
            if (!observers.contains(observer)) {
                observers.add(observer)
            }
        }
    }

    /**
     * Appends new recorded data to an existing recording.
     *
     * @param recording recording which you want to append new recorded data to.
     */
    fun appendRecording(recording: Recording?) {
        // A null recording is ignored without binding the service or recording any pending action.
        if (recording == null) return
        val data = RecordingData.Builder()

        // Imported recordings are continued as MP3 and every other recording as PCM, so appended
        // data matches the existing file's codec.
        if (recording is ImportedRecording)
            data.withMediaSource(AudioEncodingType.AudioCodec.MP3)
        else
            data.withMediaSource(AudioEncodingType.AudioCodec.PCM)

        // With no info, a single channel is assumed.
        val channelCount = if (recording.info != null) recording.info!!.channelCount else 1
        data.withChannelConfig(AudioSettings.toChannelMask(channelCount))

        val sampleRate = recording.info?.sampleRate ?: 0
        // A non-positive or missing sample rate or bit rate in the file info falls back to the user
        // preference. The preference is stored as a string, so a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (sampleRate > 0)
            data.withSampleRate(sampleRate)
        else
            data.withSampleRate(Integer.valueOf(AppPreferences.getInstance().getString(AppContext.context.getString(R.string.sample_rate_key), AppContext.context.getString(R.string.sampleRateDefaultValue))))

        val bitRate = recording.info?.bitRate ?: 0
        if (bitRate > 0)
            data.withBitRate(bitRate)
        else {
            val defaultBitrate = AppContext.context.getString(R.string.bitrateDefaultValue)
            data.withBitRate(Integer.valueOf(AppPreferences.getInstance().getString(AppContext.context.getString(R.string.bitrate_key), defaultBitrate)))
        }

        // When unbound, the recording is parked in pendingRecording and appended after binding
        // completes.
        if (!serviceManager.isBound) {
            triggeredAction=TriggeredAction.TriggeredActionAppendRecording
            pendingRecording = recording
            bindRecorderService()
        } else
            try {
                val service = serviceManager.recorderService
                // Appending resumes from the file's existing duration and creation time rather
                // than starting at zero.
                service.sendCommand(StartFromState(recording.absolutePath, recording.durationMillis, recording.creationDate.time, data.build(), serviceCallback,AmplitudeObserver.getInstance()))
            } catch (error: IllegalAccessError) {
                Log.e(TAG, error.message, error)
                Analytics.logEvent(AnalyticsEvent("error", "critical", "append_failed:cannot_access_service"))
            }
    }

    /**
     * Aborts an active recording.
     * */

    fun abortRecording() {
        if (!serviceManager.isBound) {
            Log.e(RecorderManager::class.java.name, "ABORT RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore.")
            return
        }
        try {
            serviceManager.recorderService.sendCommand(AbortState())
        } catch (error: IllegalAccessError) {
            Log.e(TAG, error.message, error)
            Analytics.logEvent(AnalyticsEvent("error", "critical", "abort_failed:cannot_access_service"))
        }
    }

    /**
     * Returns elapsed time of the recording.
     */

    val elapsedTime: Long
        get() {
            // Each getter returns a neutral default (0, "" or false) when the service is unbound
            // or unreachable, so callers never need a bound check.
            var elapsedTime: Long = 0
            if (serviceManager.isBound)
                try {
                    elapsedTime = serviceManager.recorderService.getElapsedTime()
                } catch (error: java.lang.IllegalAccessError) {
                    Log.e(TAG, error.message, error)
                }
            return elapsedTime
        }
    /**
     * Returns current recording filename (full path).
     */

    val currentFileName: String
        get() {
            var fileName = ""
            if (serviceManager.isBound)
                try {
                    fileName = serviceManager.recorderService.getFilePath()
                } catch (error: java.lang.IllegalAccessError) {
                    Log.e(TAG, error.message, error)
                }
            return fileName
        }
    /**
     * Returns current file size.
     */

    val fileSize: Long
        get() {
            var fileSize: Long = 0
            if (serviceManager.isBound)
                try {
                    fileSize = File(serviceManager.recorderService.getFilePath()).length()
                } catch (error: java.lang.IllegalAccessError) {
                    Log.e(TAG, error.message, error)
                }
            return fileSize
        }
    /**
     * Returns current recording state.
     */
    val recordingState: Int
        get() {
            var state = 0
            if (serviceManager.isBound)
                try {
                    // Unlike the other getters, this one catches any Exception, not only
                    // IllegalAccessError.
                    val service = serviceManager.recorderService
                    state = (if (service.isRecording()) RecorderState.RECORDING else if (service.isPaused()) RecorderState.PAUSED else RecorderState.READY).ordinal
                } catch (error: Exception) {
                    Log.e(TAG, error.message, error)
                }
            return state
        }

    /**
     * Returns true if this recording is currently paused.
     */
    val isPaused: Boolean
        get() {
            var isPaused = false
            if (serviceManager.isBound)
                try {
                    isPaused = serviceManager.recorderService.isPaused()
                } catch (error: java.lang.IllegalAccessError) {
                    Log.e(TAG, error.message, error)
                }
            return isPaused
        }
    /**
     * Returns true if this recording is currently active.
     */

    val isRecording: Boolean
        get() {
            var isRecording = false
            if (serviceManager.isBound)
                try {
                    isRecording = serviceManager.recorderService.isRecording()
                } catch (error: java.lang.IllegalAccessError) {
                    Log.e(TAG, error.message, error)
                }
            return isRecording
        }
    /**
     * Updates current installed widgets
     */

    fun updateWidget() {
        // generate new intent with desired action
        val intent = Intent(AppContext.context, RecordingWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // Use an array and EXTRA_APPWIDGET_IDS instead of AppWidgetManager.EXTRA_APPWIDGET_ID
        val widgetManager = AppWidgetManager.getInstance(AppContext.context)
        // Every installed widget id is sent, so all instances refresh. If none are installed, the
        // array is empty and the provider gets no ids.
        val ids = widgetManager.getAppWidgetIds(ComponentName(AppContext.context, RecordingWidgetProvider::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        // send intent to the widget provider class
        AppContext.context.sendBroadcast(intent)
    }

    /**
     * Pauses current recording.
     */
    fun pauseRecording() {
        if (!serviceManager.isBound) {
            Log.e(RecorderManager::class.java.name, "PAUSE RECORDING called on illegal state. Recording service not bound anymore.")
            FirebaseCrashlytics.getInstance()
                .recordException(IllegalStateException("PAUSE RECORDING called on illegal state. Recording service not bound anymore."))
            return
        }


        try {
            serviceManager.recorderService.sendCommand(PauseState())
        } catch (error: java.lang.IllegalAccessError) {
            Log.e(TAG, error.message, error)
            Analytics.logEvent(AnalyticsEvent("error", "critical", "pause_failed:cannot_access_service"))
        }

    }

    /**
     * Removes a [RecorderListener] listener from the observers list.
     */
    fun removeObserver(listener: RecorderListener?) {
        synchronized(observers) { observers.remove(listener) }
    }

    /**
     * Starts a new recording. If the recording service is not bound yet, it gets bound first
     * and the recording starts once the service is bound.
     */
    suspend fun  startRecording(context: Context) {

        if (!serviceManager.isBound) {
            triggeredAction=TriggeredAction.TriggeredActionRecord
            this.bindRecorderService()
            return
        }
        val parameters=SettingsRegistry.getInstance().build()
        // Settings are validated before a file name is taken from the storage provider.
        parameters.validate()

        try {
            val newFilename = PathProviderHolder.getInstance().nextAvailableName(context, null)
            Log.i(TAG, "Submitting job for recording. File: $newFilename")
            serviceManager.recorderService.sendCommand( StartState(newFilename,RecordingData.Factory.create(parameters),serviceCallback,AmplitudeObserver.getInstance()))
            // The counter is only incremented when execute did not throw IllegalAccessError.
            val numberOfRecordings = AppPreferences.getInstance().getInt("AudioRec_NrOfRecordings", 0)
            AppPreferences.getInstance().putInt("AudioRec_NrOfRecordings",numberOfRecordings+1)
        } catch (error: IllegalAccessError) {
            Log.e(TAG, error.message, error)
            Analytics.logEvent(AnalyticsEvent("error", "critical", "start_failed:cannot_access_service"))
        }
        // The encoding feature event is tracked even when starting failed.
        Analytics.logEvent(AnalyticsEvent("feature", parameters.encoding.codecName))
    }


    /**
     * Stops current recording.
     */
    fun stopRecording() {
        if (!serviceManager.isBound) {
            Log.e(RecorderManager::class.java.name, "STOP RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore.")
            FirebaseCrashlytics.getInstance()
                .recordException(IllegalStateException("STOP RECORDING called on illegal state. Recording already stopped -> recording service not bound anymore."))
            return
        }
        try {
            serviceManager.recorderService.sendCommand( StopRecordingState())


        } catch (error: IllegalAccessError) {
            Log.e(TAG, error.message, error)
            Analytics.logEvent(AnalyticsEvent("error", "critical", "stop_failed:cannot_access_service"))

        }

    }
    /**
     * Unbinds the recording service, unregisters the bound receiver
     * and notifies the observers.
     */


    fun release() {
        // The receiver is unregistered before its listener is cleared, and the service is unbound
        // after that. A bound broadcast arriving during release therefore finds no receiver.
        if (recorderConnection != null) {
            LocalBroadcastManager.getInstance(AppContext.context).unregisterReceiver(recorderConnection!!)
            recorderConnection!!.clear()
            recorderConnection = null
        }
        RecorderServiceManager.getInstance().unbindRecorderService()
        synchronized(observers) { for (listener in observers) listener.onRelease() }
    }

    private fun bindRecorderService() {
        // A fresh receiver is created and registered before binding, so the
        // RECORDER_SERVICE_BOUNDED broadcast cannot arrive before anyone listens for it.
        recorderConnection = RecorderServiceBoundReceiver()
        recorderConnection!!.setListener(this)
        LocalBroadcastManager.getInstance(AppContext.context).registerReceiver(recorderConnection!!, IntentFilter("RECORDER_SERVICE_BOUNDED"))
        RecorderServiceManager.getInstance().bindRecorderService()
    }

    companion object {


        private val TAG = RecorderManager::class.java.name

        /**
         * lazy defaults to synchronized initialization, so all threads share one instance.
         */
        private val lazyInstance = lazy { RecorderManager() }

        val instance: RecorderManager
            @JvmName("instance") get() = lazyInstance.value

        @JvmStatic
        fun getInstance(): RecorderManager = lazyInstance.value


    }
    val observers: ArrayList<RecorderListener> = ArrayList()
    var handler= Handler(Looper.getMainLooper())
        private set

    /**
     * Recording to append new data to once the recording service is bound.
     */
    private var pendingRecording: Recording? = null

    /**
     * Replays the deferred start or append once the bound broadcast arrives. The action is reset
     * to None first, so a repeated broadcast does not run it twice.
     */
    override fun onRecorderServiceBounded(context:Context) {
        if (triggeredAction==TriggeredAction.TriggeredActionRecord) {
            triggeredAction=TriggeredAction.TriggeredActionNone
            val job= SupervisorJob()
            // startRecording suspends, so it needs its own scope here. SupervisorJob keeps a
            // failure from cancelling anything else. This scope is not stored, so release() cannot
            // cancel it.
            CoroutineScope(Dispatchers.Default + job).launch {
                startRecording(context)
            }

        } else if (triggeredAction==TriggeredAction.TriggeredActionAppendRecording) {
            triggeredAction=TriggeredAction.TriggeredActionNone
            // The service is bound by now, so this call takes the execute branch. The pending
            // recording is dropped afterwards so it is not appended again.
            appendRecording(pendingRecording)
            pendingRecording = null
        }
    }
}
