/*
 * Keeps one process-wide AudioSettings and turns its stored values into an audio.AudioSettings for
 * each new recording. getInstance hands out a single instance created on first use, through
 * Kotlin's synchronized lazy. build reloads from preferences every time, so a saved change applies
 * to the next recording.
 */
package settings

import recorder.ChannelConfig
import recorder.Microphone

/**
 * Holds the recording settings and builds the parameters of a new recording from them.
 */
class SettingsRegistry private constructor() {

    val audioSettings = AudioSettings()

    /** Reloads the stored settings and returns them as the parameters of a new recording. */
    fun build(): audio.AudioSettings {
        audioSettings.load()
        // The mic tuning value is wrapped in ChannelConfig, like the channel value; the argument
        // order follows the audio.AudioSettings constructor.
        return audio.AudioSettings(
            Microphone(audioSettings.audioSourceSetting.value),
            ChannelConfig(audioSettings.micTuningSetting.value),
            ChannelConfig(audioSettings.channelSetting.value),
            audio.AudioSettings.IntValue(audioSettings.bitRateSetting.value),
            audio.AudioSettings.IntValue(audioSettings.sampleRateSetting.value),
            audioSettings.encodingType
        )
    }

    companion object {
        private val lazyInstance by lazy { SettingsRegistry() }

        @JvmStatic
        fun getInstance(): SettingsRegistry = lazyInstance
    }
}
