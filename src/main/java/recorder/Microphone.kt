package recorder

/**
 * The microphone (audio source) chosen in the settings; [audioSource] holds its
 * MediaRecorder.AudioSource value (1 = MIC).
 */
class Microphone(val audioSource: Int)
