package files

import recording.AmplitudeListener
import recording.Amplitudes

/**
 * Receives the input levels of the running recording (passed to every start command) and hands
 * them on to the views that show them. The latest batch stays available in [lastAmplitudes].
 */
class AmplitudeObserver private constructor() : AmplitudeListener {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<AmplitudeListener>()

    @Volatile
    var lastAmplitudes: Amplitudes? = null
        private set

    fun addListener(listener: AmplitudeListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: AmplitudeListener) {
        listeners.remove(listener)
    }

    override fun onAmplitudes(amplitudes: Amplitudes) {
        lastAmplitudes = amplitudes
        listeners.forEach { it.onAmplitudes(amplitudes) }
    }

    companion object {
        private val lazyInstance by lazy { AmplitudeObserver() }

        @JvmStatic
        fun getInstance(): AmplitudeObserver = lazyInstance
    }
}
