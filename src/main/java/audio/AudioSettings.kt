/*
 * Holds one recording's parameters; only validate() can replace channels and sampleRate, and the
 * companion maps channel counts to masks through app.audio.AudioSettings.
 */
package audio

import android.media.AudioFormat
import android.media.AudioRecord
import recorder.ChannelConfig
import recorder.Microphone
import settings.AudioEncodingType

/**
 * The parameters of one new recording, taken from the settings by SettingsRegistry.build().
 * [micTuning] is the mic tuning that replaces the plain MIC source when set.
 */
class AudioSettings(
    val audioSource: Microphone,
    val micTuning: ChannelConfig,
    channels: ChannelConfig,
    val bitRate: IntValue,
    sampleRate: IntValue,
    val encoding: AudioEncodingType
) {
    /**
     * Wrapper with a read-only value; validate() swaps in a new instance instead of changing it.
     */
    class IntValue(val value: Int)

    var channels = channels
        private set
    var sampleRate = sampleRate
        private set

    /**
     * Replaces values the recorder cannot use: a channel config other than mono or stereo becomes
     * mono, and a sample rate this device's AudioRecord refuses becomes 44100 Hz (the one rate
     * every device supports).
     */
    fun validate() {
        if (channels.value != AudioFormat.CHANNEL_IN_MONO && channels.value != AudioFormat.CHANNEL_IN_STEREO)
            channels = ChannelConfig(AudioFormat.CHANNEL_IN_MONO)
        // Runs after the channel fix so getMinBufferSize sees a valid mask; its negative error
        // codes and zero both count as refused, and the check always assumes 16-bit PCM.
        if (sampleRate.value <= 0 ||
            AudioRecord.getMinBufferSize(sampleRate.value, channels.value, AudioFormat.ENCODING_PCM_16BIT) <= 0)
            sampleRate = IntValue(44100)
    }

    companion object {
        /** Channel count to the AudioFormat input mask: 1 gives mono, any other count stereo. */
        @JvmStatic
        fun toChannelMask(channelCount: Int): Int = app.audio.AudioSettings.toChannelMask(channelCount)
    }
}
