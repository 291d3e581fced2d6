/*
 * Sizes AudioRecord buffers for 16-bit PCM from a RecordingData's sample rate and channel config,
 * and checks whether a reported size is usable.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import recording.RecordingData;

public class BufferSizeUtil {

    /**
     * Returns twice the minimum; if that throws, falls back to the undoubled minimum for a config
     * built from stored settings, logging and returning -1 when that also throws.
     */
    public static int findBufferSize(RecordingData data) {
        try {
            return minBufferSize(data) * 2; //double the minimum size
        } catch(Exception e) {
            try {
                return minBufferSize(new AudioConfigFactory().createConfig());
            } catch(Exception e2) {
                Log.e("PCMRecorder", e2.getMessage(), e2);
            }
        }
        return -1;
    }

    public static int minBufferSize(RecordingData data) {
        return AudioRecord.getMinBufferSize(
                data.getSampleRate(),
                data.getChannelConfig(),
                AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Valid only when the value is positive and is neither AudioRecord error code.
     */
    public static boolean isValidBufferSize(int minBufferSize) {
        return AudioRecord.ERROR_BAD_VALUE != minBufferSize &&
                AudioRecord.ERROR != minBufferSize &&
                   0 < minBufferSize;
    }
}
