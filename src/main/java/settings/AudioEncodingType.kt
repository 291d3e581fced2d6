/*
 * The encoding choices in the settings, each paired with the recorder codec of the same name;
 * fromName parses the stored text.
 */
package settings

/**
 * The encoding chosen in the settings (pref encoding_key: "PCM", "MP3", "AAC" or "AMR") and the
 * codec the recorder uses for it.
 */
enum class AudioEncodingType(val codec: AudioCodec) {
    PCM(AudioCodec.PCM), MP3(AudioCodec.MP3), AAC(AudioCodec.AAC), AMR(AudioCodec.AMR);

    /** The name stored in the preferences and sent with analytics events. */
    val codecName: String
        get() = codec.name

    enum class AudioCodec { PCM, MP3, AAC, AMR }

    companion object {
        /** Unknown or missing names give PCM, the default encoding. */
        @JvmStatic
        fun fromName(name: String?): AudioEncodingType =
            values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: PCM
    }
}
