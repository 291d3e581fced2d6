/*
 * Multiplies out interleaved sample positions: 2 s at 44100 Hz with 2 channels gives index 176400.
 */
package app.soundfile;

/** Converts times to positions in interleaved PCM samples, the unit AudioReader.writeSegment takes. */
public class TimeConverter {

    public static int toSampleIndex(long seconds, int sampleRate, int channels) {
        return (int) (seconds * sampleRate * channels);
    }
}
