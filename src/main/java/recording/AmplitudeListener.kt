/*
 * Single-method callback; each call carries one Amplitudes batch.
 */
package recording

/** Receives the input levels the recorder measures while it records. */
interface AmplitudeListener {
    fun onAmplitudes(amplitudes: Amplitudes)
}
