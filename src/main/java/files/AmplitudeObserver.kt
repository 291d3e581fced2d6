/*
 * A single lazily built instance keeps only the newest amplitude batch. Each onAmplitudes call
 * overwrites it, the volatile field lets other threads read it, and it is null until the first
 * batch arrives.
 */
package files

import recording.AmplitudeListener
import recording.Amplitudes

/**
 * Receives the input levels of the running recording (passed to every start command); the latest
 * batch stays available in [lastAmplitudes].
 */
class AmplitudeObserver private constructor() : AmplitudeListener {

    @Volatile
    var lastAmplitudes: Amplitudes? = null
        private set

    override fun onAmplitudes(amplitudes: Amplitudes) {
        lastAmplitudes = amplitudes
    }

    companion object {
        private val lazyInstance by lazy { AmplitudeObserver() }

        @JvmStatic
        fun getInstance(): AmplitudeObserver = lazyInstance
    }
}
