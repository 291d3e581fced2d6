package recorder

/** A numeric recorder setting: an AudioFormat channel mask, or the mic tuning's audio source (0 = none). */
class ChannelConfig(val value: Int)
