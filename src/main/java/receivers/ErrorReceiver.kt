/*
 * Holds at most one listener; each AUDIO_REC_ERRORS broadcast builds a new exception and passes it
 * on.
 */
package receivers

import android.content.Context
import android.content.Intent
import app.errors.UserFacingException

/**
 * Turns the local "AUDIO_REC_ERRORS" broadcast (extras ERROR_CODE and ERROR_CODE_BUNDLE) into a
 * UserFacingException for its listener.
 */
class ErrorReceiver : BaseBroadcastReceiver() {
    private var listener: AudioRecErrorListener? = null

    fun setListener(listener: AudioRecErrorListener?) {
        this.listener = listener
    }

    fun removeListener() {
        listener = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "AUDIO_REC_ERRORS") return
        // A missing ERROR_CODE extra gives 0, and a missing bundle passes null to the exception
        // and skips the source lookup.
        val errorType = intent.getIntExtra("ERROR_CODE", 0)
        val bundle = intent.getBundleExtra("ERROR_CODE_BUNDLE")
        val error = UserFacingException(errorType, bundle)
        // A source name that matches no ErrorSource constant makes valueOf throw, and the listener
        // is then not called.
        bundle?.getString("errorSource")?.let { error.source = UserFacingException.ErrorSource.valueOf(it) }
        listener?.onAudioRecError(error)
    }
}
