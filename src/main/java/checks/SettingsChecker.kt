/*
 * Decides whether the saved audio settings can record on this device, reloading them from the
 * settings registry on every call. AMR passes without a probe. Other codecs ask AudioRecord for a
 * minimum buffer size with 16-bit PCM, and a non-positive sample rate or a non-positive result
 * fails the check. A failure can be announced through a local broadcast that carries the user
 * message and the error source. One instance per process holds the application context.
 */
package checks

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.errors.UserFacingException
import com.audioRec.R
import settings.AudioEncodingType
import settings.SettingsRegistry

/**
 * Checks that this device can record with the chosen settings: every format but AMR reads the
 * microphone through AudioRecord, which must accept the sample rate and channel config.
 */
class SettingsChecker private constructor(private val context: Context) {

    /**
     * @param notify when true, a failed check is reported as an "AUDIO_REC_ERRORS" broadcast
     * @return true when the settings can be used
     */
    fun check(notify: Boolean, source: UserFacingException.ErrorSource): Boolean {
        val settings = SettingsRegistry.getInstance().audioSettings
        // Reloading first makes the check see settings saved since the previous call.
        settings.load()
        if (settings.encodingType.codec == AudioEncodingType.AudioCodec.AMR) return true
        val sampleRate = settings.sampleRateSetting.value
        val channels = settings.channelSetting.value
        // getMinBufferSize returns a negative error code for a combination the device does not
        // support, so only a positive size counts as a pass.
        if (sampleRate > 0 && AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT) > 0) return true
        if (notify) {
            val bundle = Bundle()
            bundle.putString("userMessage", context.getString(R.string.settings_not_supported))
            bundle.putString("errorSource", source.name)
            // Receivers of the action get code 2 in ERROR_CODE and a bundle holding the message
            // text and the source's enum name.
            val intent = Intent("AUDIO_REC_ERRORS").putExtra("ERROR_CODE", 2).putExtra("ERROR_CODE_BUNDLE", bundle)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        return false
    }

    companion object {
        @Volatile
        private var instance: SettingsChecker? = null

        @JvmStatic
        fun getInstance(context: Context): SettingsChecker = instance ?: synchronized(this) {
            // Double-checked locking: the volatile field lets later calls skip the lock. Keeping
            // only the application context means the singleton does not hold on to the activity or
            // service that first asked for it.
            instance ?: SettingsChecker(context.applicationContext).also { instance = it }
        }
    }
}
