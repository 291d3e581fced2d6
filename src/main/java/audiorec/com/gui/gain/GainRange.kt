/*
 * Gives 41 seek bar positions: -10 to 10 dB by 0.5.
 */
package audiorec.com.gui.gain

/**
 * The gain the user can set, in dB: from [minGain] to -[minGain] in steps of [step].
 */
object GainRange {
    @JvmField
    val minGain = -10.0

    @JvmField
    val step = 0.5
}
