package recorder.callback

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.files.AudioFileFactory
import app.audio.files.RecordingsStore
import audiorec.com.gui.recorder.RecorderManager
import callbacks.MessageEvent
import recorder.RecorderCallback
import callbacks.RecorderCallbackData
import callbacks.FileMessage
import callbacks.RecorderDataCallback
import callbacks.RecorderErrorData
import core.AppContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import listeners.RecorderListener
import java.io.File

/**
 * Maps callback types 0 to 7 onto UI work; any other type is ignored.
 */
class RecorderServiceCallback(private val recorderManager: RecorderManager) : RecorderCallback {

    /** Calls [event] on every observer, then onStateChanged, on the manager's handler. */
    private fun notifyObservers(event: (RecorderListener) -> Unit) {
        synchronized(recorderManager.observers) {
            recorderManager.observers.toList()
        }.forEach { observer ->
            event(observer)
            observer.onStateChanged()
        }
    }

    override fun onCallback(data: RecorderCallbackData) {
        val handler = recorderManager.handler
        when (data.type) {
            // Work is posted to the manager's handler. Type 0 requires a RecorderDataCallback
            // payload, and the cast fails inside the posted block.
            0 -> handler.post {
                recorderManager.updateWidget()
                val appended = (data as RecorderDataCallback).appended
                notifyObservers { observer ->
                    observer.onStarted()
                    observer.onStarted(false)
                    observer.onRecordingStarted()
                    observer.showFileName(false)
                    if (!appended) observer.onRecordingResumed()
                }
            }

            1 -> recorderManager.handler.post {
                recorderManager.updateWidget()
                notifyObservers { observer ->
                    observer.onPaused()
                    observer.onRecordingPaused()
                }
            }

            // The observers are notified only after storeFile returns, so on the same handler it
            // queues behind the release block posted first.
            2 -> {
                handler.post {
                    recorderManager.release()
                    recorderManager.updateWidget()
                }
                // The file is stored off the main thread before the observers are notified
                GlobalScope.launch {
                    val recordingsStore = RecordingsStore.getInstance()
                    // A payload other than FileMessage fails inside the coroutine, not on the
                    // caller's thread.
                    AudioFileFactory.open(File((data as FileMessage).path))?.let { recording ->
                        recordingsStore.storeFile(recording, false, false)
                    }
                    recorderManager.handler.post {
                        notifyObservers { observer ->
                            observer.onStopped()
                            observer.onRecordingStopped()
                            observer.onRecordingEnded()
                            observer.hideFileName()
                        }
                    }
                }
            }

            // Type 3 releases without refreshing the widget, unlike types 2, 4 and 5.
            3 -> recorderManager.handler.post {
                recorderManager.release()
                notifyObservers { observer ->
                    observer.onAborted()
                    observer.onRecordingAborted()
                    observer.onRecordingRemoved(true)
                    observer.onRecordingEnded()
                    observer.hideFileName()
                }
            }

            4 -> recorderManager.handler.post {
                recorderManager.release()
                recorderManager.updateWidget()
                notifyObservers { observer ->
                    observer.onIdle()
                    observer.onReset()
                }
            }

            // The start failed: the recorder goes back to idle.
            5 -> recorderManager.handler.post {
                recorderManager.release()
                recorderManager.updateWidget()
                notifyObservers { observer ->
                    observer.onStopped()
                    observer.onRecordingEnded()
                    observer.hideFileName()
                    observer.onReset()
                }
            }

            6 -> {
                recorderManager.handler.post {
                    // The MessageEvent cast and the toast both run on the handler's thread.
                    Toast.makeText(
                        AppContext.context,
                        (data as MessageEvent).message,
                        data.duration
                    ).show()
                }
            }

            // Errors are passed on as a local broadcast carrying the user message
            7 -> {
                // This cast runs on the caller's thread; a null user message is stored as a null
                // extra.
                val error = (data as RecorderErrorData).error
                val bundle = Bundle()
                bundle.putString("userMessage", error.userMessage)
                val intent = Intent("AUDIO_REC_ERRORS")
                // ERROR_CODE is always 1 here; the message itself travels only in the nested
                // bundle under userMessage.
                intent.putExtra("ERROR_CODE", 1)
                intent.putExtra("ERROR_CODE_BUNDLE", bundle)
                LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(intent)
            }

            else -> {}
        }
    }
}
