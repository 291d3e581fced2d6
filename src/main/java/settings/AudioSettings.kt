/*
 * Maps five numeric recording settings onto string preferences through Setting objects, and reads
 * the encoding live from its own preference. load pulls each Setting's value from AppPreferences,
 * falling back to the string resource default, and save writes each value back as a string. Values
 * stay 0 until the first load; SettingsRegistry calls load before each build.
 */
package settings

import com.audioRec.R
import core.AppContext
import preferences.AppPreferences

/**
 * The recording settings as stored in the preferences: channel config, audio source, mic tuning,
 * bit rate and sample rate (each stored as a numeric string) and the encoding.
 */
class AudioSettings internal constructor() {

    /** One numeric preference, read by [load] and written by [save]. */
    class Setting internal constructor(private val keyRes: Int, private val defaultRes: Int) {
        var value: Int = 0
            private set

        /**
         * Trims, then parses, so " 48000 " becomes 48000; text that is not an integer throws
         * NumberFormatException and leaves value unchanged.
         */
        fun setValue(text: String) {
            value = text.trim().toInt()
        }

        /**
         * Both the key and its default come from string resources. A missing key, or a stored
         * "abc", falls back to the parsed default; for example, a default resource "16" gives 16.
         */
        internal fun load(prefs: AppPreferences) {
            val default = AppContext.context.getString(defaultRes)
            value = prefs.getString(AppContext.context.getString(keyRes), default)?.trim()?.toIntOrNull()
                ?: default.toInt()
        }

        /**
         * Always written as a decimal string, the same form load parses.
         */
        internal fun save(prefs: AppPreferences) {
            prefs.putString(AppContext.context.getString(keyRes), value.toString())
        }
    }

    val channelSetting = Setting(R.string.channel_config_key, R.string.channelConfigDefaultValue)
    val audioSourceSetting = Setting(R.string.audio_source_key, R.string.audioSourceDefaultValue)
    val micTuningSetting = Setting(R.string.mic_tuning_key, R.string.micTuningDefaultValue)
    val bitRateSetting = Setting(R.string.bitrate_key, R.string.bitrateDefaultValue)
    val sampleRateSetting = Setting(R.string.sample_rate_key, R.string.sampleRateDefaultValue)
    private val all = listOf(channelSetting, audioSourceSetting, micTuningSetting, bitRateSetting, sampleRateSetting)

    /** Read live, so a format picked in the settings counts at once. */
    val encodingType: AudioEncodingType
        get() = AudioEncodingType.fromName(
            AppPreferences.getInstance().getString(
                AppContext.context.getString(R.string.encoding_key),
                AppContext.context.getString(R.string.encodingDefaultValue)
            )
        )

    fun load() {
        val prefs = AppPreferences.getInstance()
        all.forEach { it.load(prefs) }
    }

    /**
     * Identical to load.
     */
    fun reload() = load()

    fun save() {
        val prefs = AppPreferences.getInstance()
        all.forEach { it.save(prefs) }
    }
}
