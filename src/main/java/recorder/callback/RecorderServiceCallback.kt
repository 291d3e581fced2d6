package recorder.callback

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.audio.files.CloudAccountStore
import audiorec.com.gui.recorder.RecorderManager
import callbacks.MessageEvent
import callbacks.RecorderCallback
import callbacks.RecorderCallbackData
import callbacks.RecorderDataCallback
import callbacks.RecorderErrorData
import callbacks.StoppedCallbackData
import core.AppContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Maps callback types 0 to 7 onto UI work; any other type is ignored.
 */
class RecorderServiceCallback(private val recorderManager: RecorderManager) : RecorderCallback {
    override fun onRecorderCallback(data: RecorderCallbackData) {
        val handler = recorderManager.handler
        when (data.type) {
            // Work is posted to the manager's handler, and observers are iterated under their own
            // lock, so code locking the same list cannot change it mid-loop. Type 0 requires a
            // RecorderDataCallback payload, and the cast fails inside the posted block.
            0 -> handler.post {
                recorderManager.updateWidget()
                synchronized(recorderManager.observers) {
                    recorderManager.observers.forEach { observer ->
                        observer.onFinished((data as RecorderDataCallback).file)
                    }
                }
            }

            1 -> recorderManager.handler.post {
                recorderManager.updateWidget()
                synchronized(recorderManager.observers) {
                    recorderManager.observers.forEach { observer ->
                        observer.onReset()
                    }
                }
            }

            // onPause is posted only after storeFile returns, so on the same handler it queues
            // behind the release block posted first.
            2 -> {
                handler.post {
                    recorderManager.release()
                    recorderManager.updateWidget()
                }
                // The file is stored off the main thread before the observers are notified
                GlobalScope.launch {
                    val cloudAccountStore = CloudAccountStore.getInstance()
                    // A payload other than StoppedCallbackData fails inside the coroutine, not on
                    // the caller's thread.
                    cloudAccountStore.storeFile((data as StoppedCallbackData).recording, false, false)
                    recorderManager.handler.post {
                        synchronized(recorderManager.observers) {
                            recorderManager.observers.forEach { observer ->
                                observer.onPause()
                            }
                        }
                    }
                }
            }

            // Type 3 releases without refreshing the widget, unlike types 2, 4 and 5.
            3 -> recorderManager.handler.post {
                recorderManager.release()
                synchronized(recorderManager.observers) {
                    recorderManager.observers.forEach { observer ->
                        observer.onStop()
                    }
                }
            }

            4 -> recorderManager.handler.post {
                recorderManager.release()
                recorderManager.updateWidget()
                synchronized(recorderManager.observers) {
                    recorderManager.observers.forEach { observer ->
                        observer.onStart()
                    }
                }
            }

            5 -> recorderManager.handler.post {
                recorderManager.release()
                recorderManager.updateWidget()
                synchronized(recorderManager.observers) {
                    recorderManager.observers.forEach { observer ->
                        observer.onResume()
                    }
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
                // This cast runs on the caller's thread; a null error message is stored as a null
                // extra.
                val error = (data as RecorderErrorData).error
                val bundle = Bundle()
                bundle.putString("userMessage", error.message)
                val intent = Intent("AUDIO_REC_ERRORS")
                // ERROR_CODE is always 1 here; the message itself travels only in the nested
                // bundle under userMessage.
                intent.putExtra("ERROR_CODE", 1)
                intent.putExtra("ERROR_CODE_BUNDLE", bundle)
                l0.a_2.b(AppContext.context).d(intent)
            }

            else -> {}
        }
    }
}
