/*
 * Plain holder of a level array; count is exposed to Java as a static field through @JvmField.
 */
package recording

/** One batch of input levels (in dB), [count] values measured over one buffer. */
class Amplitudes(val values: IntArray) {
    companion object {
        @JvmField
        val count = 32
    }
}
