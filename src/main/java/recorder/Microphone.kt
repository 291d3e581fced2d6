package recorder

/**
 * The microphone (audio source) chosen in the settings; [channelConfig] holds its
 * MediaRecorder.AudioSource value (1 = MIC).
 */
class Microphone(val channelConfig: Int)
