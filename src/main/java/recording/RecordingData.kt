package recording

import settings.AudioEncodingType
import audio.AudioSettings
import app.audio.AudioSettings as AudioConfigUtils

/**
 * Contains the recording parameters to be passed to recorder.
 */
class RecordingData protected constructor() {
    /**
     * Gets the audio source config to be used.
     */
    var audioSourceConfig = 0
        /**
         * Audio source to be used.
         */
        private set
    /**
     * The channel config to be used for recording.
     */
    var channelConfig = 0
    /**
     * The media source to record.
     */
    var mediaSource: AudioEncodingType.AudioCodec? = null
        private set
    var bitRate = 0
    /**
     * Desired frequency of sampling used for conversions between analog and digital signals.
     * A higher sample rate means better quality but larger size.
     */
    var sampleRate = 0

    // channelConfig and bitRate keep public setters, so they stay changeable after build; the
    // other fields can be set only through Builder.

    private fun assignChannelConfig(channelConfig: Int) {
        this.channelConfig = channelConfig
    }


    /**
     * The builder writes into one instance made up front, and build returns that same object, so
     * later with* calls still change it and building twice gives the same instance. Nothing is
     * checked, and fields that are never set stay 0 or null.
     */
    class Builder {
        private val result = RecordingData()

        fun withAudioSourceConfig(audioSourceConfig: Int): Builder {
            result.audioSourceConfig = audioSourceConfig
            return this
        }

        fun withSampleRate(sampleRate: Int): Builder {
            result.sampleRate = sampleRate
            return this
        }

        fun withChannelConfig(channelConfig: Int): Builder {
            result.assignChannelConfig(channelConfig)
            return this
        }

        fun withMediaSource(mediaSource: AudioEncodingType.AudioCodec?): Builder {
            result.mediaSource = mediaSource
            return this
        }

        fun withBitRate(bitRate: Int): Builder {
            result.bitRate = bitRate
            return this
        }

        fun build(): RecordingData {
            return result
        }
    }

    /**
     * Only the audio source and channel config are printed; bit rate, sample rate and media source
     * are left out.
     */
    override fun toString(): String {
        var toString = "RecordingData "
        toString += "#audioSourceConfig($audioSourceConfig) "
        toString += "#ChannelConfig($channelConfig)"
        return toString
    }

    companion object Factory {
        fun create(audioSettings: AudioSettings): RecordingData {
            val channels = audioSettings.channels
            val micTuning = audioSettings.micTuning
            val audioSource = AudioConfigUtils.getAudioSource(audioSettings.audioSource, micTuning)

            val bitRate = audioSettings.bitRate.value
            val sampleRate = audioSettings.sampleRate.value
            return Builder()
                .withAudioSourceConfig(audioSource)
                .withChannelConfig(channels.value)
                .withMediaSource(audioSettings.encoding.codec)
                .withBitRate(bitRate)
                .withSampleRate(sampleRate)
                .build()
        }
    }
}
