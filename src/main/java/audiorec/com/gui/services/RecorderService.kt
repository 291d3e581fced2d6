/*
 * Runs a bound foreground service that owns the current AudioRecorderImpl. Clients bind to get a
 * LocalBinder. Its RecordingServiceApi reads go to the recorder and fall back to "", 0 or false
 * when there is no recorder. Its commands go to a CommandDispatcher, which may create a new
 * recorder for a StartState. Each new recorder's callback is wrapped, so handleState runs on the
 * service before the caller's callback gets the data. handleState then moves the service into or
 * out of the foreground. The started flag records whether the foreground is held. The static
 * isRunning follows onCreate and onDestroy.
 */
package audiorec.com.gui.services

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import app.audio.files.AppNotifications
import commands.RecordingServiceApi
import app.recording.RecordingState
import app.recording.StartState
import app.recording2.AudioRecorderImpl
import recording.RecordingData
import recorder.RecorderCallback
import callbacks.RecorderCallbackData

class RecorderService: Service() {

    /**
     * Created on the first bind and reused for every later bind.
     */
    private var binder: IBinder? = null
    var recorder: AudioRecorderImpl? = null
        private set
    /**
     * True while the service holds the foreground; handleState and onDestroy check it so that
     * stopService is not repeated.
     */
    private var started = false
    private val dispatcher: CommandDispatcher = CommandDispatcher()

    private fun createRecorder(data: RecordingData) {
        recorder = AudioRecorderImpl(data)
    }

    /**
     * Removes the notification and asks the system to stop the service; any exception is only
     * logged, and started is cleared either way.
     */
    private fun stopService() {
        try {
            stopForeground(true)
            stopSelf()
        }
        catch(e: Exception) {
            Log.e(TAG, e.message, e)
        }
        started = false
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder ?: LocalBinder().also {
            binder = it
        }
    }

    override fun onCreate() {
        super.onCreate()

        isRunning = true

        Log.d(RecorderService::class.java.name, "RECORDING SERVICE STARTED ( onCreate() )")

        // On Q and later the three-argument startForeground is used, and the microphone type is
        // passed only on R and later (0 otherwise); buildNotification must return non-null here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(
                ID_NOTIFICATION_RECORDING_ICON,
                AppNotifications.buildNotification(2, applicationContext)!!,
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else 0
            )
        else
            startForeground(
                ID_NOTIFICATION_RECORDING_ICON,
                AppNotifications.buildNotification(2, applicationContext)
            )
        started = true
    }

    override fun onDestroy() {
        super.onDestroy()

        isRunning = false

        Log.d(RecorderService::class.java.name, "RECORDING SERVICE STOPPED ( onDestroy() )")
        // The recorder is released before the reference is dropped.
        recorder?.release()
        recorder = null

        if(started)
            stopService()
    }

    private fun RecorderCallbackData.handleState() {
        when(type) {
            // While started, type 0 only shows notification 2 under the same id; otherwise it
            // re-enters the foreground.
            0 -> {
                if(started)
                    AppNotifications.showNotification(2, ID_NOTIFICATION_RECORDING_ICON, applicationContext)
                // An earlier recording's stop took the still-bound service out of the foreground.
                else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        startForeground(ID_NOTIFICATION_RECORDING_ICON, AppNotifications.buildNotification(2, applicationContext)!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                    else
                        startForeground(ID_NOTIFICATION_RECORDING_ICON, AppNotifications.buildNotification(2, applicationContext))
                    started = true
                }
            }
            // states 2 to 5 stop the service while it runs
            2, 3, 4, 5 ->
                if(started)
                    stopService()
            // Type 1 shows notification 3 under the same id, replacing the current one; the
            // foreground state is unchanged.
            1 ->
                AppNotifications.showNotification(3, ID_NOTIFICATION_RECORDING_ICON, applicationContext)
            else -> {}
        }
    }

    inner class LocalBinder: Binder(), RecordingServiceApi {

        override fun getFilePath(): String = recorder?.getFilePath() ?: ""
        /**
         * Each accessor returns its default (0, false, "") while no recorder exists.
         */
        override fun getElapsedTime(): Long = recorder?.getElapsedTime() ?: 0
        override fun isRecording(): Boolean = recorder?.isRecording() ?: false
        override fun sendCommand(recordingState: RecordingState) {
            Log.d(RecorderService::class.java.name, "Action received by the service -> " + recordingState.javaClass.name)
            dispatcher.dispatch(recordingState)
        }
        override fun getStopTime(): Long = recorder?.timer?.stopTime ?: 0
        override fun isPaused(): Boolean = recorder?.isPaused() ?: false
        override fun getMaxAmplitude(): Int = recorder?.getMaxAmplitude() ?: 0
    }

    /**
     * The service reacts to a callback before the caller's callback sees it.
     */
    private inner class CallbackWrapper(private val originalCallback: RecorderCallback): RecorderCallback {
        override fun onCallback(data: RecorderCallbackData) {
            data.handleState()
            originalCallback.onCallback(data)
        }
    }

    private inner class CommandDispatcher {

        /**
         * A StartState creates a new recorder unless the current one is paused; a paused recorder
         * is reused, and the command is attached to it. Any command is dropped if no recorder
         * exists after this step.
         */
        fun dispatch(command: RecordingState) {
            if(command is StartState) {
                val isPaused = recorder?.isPaused() ?: false
                if (!isPaused) {
                    // The caller's callback is replaced by a wrapper before the command is
                    // attached and performed.
                    command.recordingCallback = CallbackWrapper(command.recordingCallback)
                    createRecorder(command.recordingData)
                }
            }

            if (recorder != null) {
                command.attach(recorder!!)
                command.perform()
            }
        }
    }




    companion object {
        const val ID_NOTIFICATION_RECORDING_ICON = 1
        /**
         * Exposed as a plain static field, so Java code can read RecorderService.isRunning
         * directly.
         */
        @JvmField
        var isRunning = false
        private val TAG: String = RecorderService::class.java.name
    }
}
