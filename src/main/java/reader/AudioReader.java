/*
 * onAudioRead is the only override: each chunk reaches the recorder as its own copy.
 */
package reader;

import java.util.Arrays;

import app.recording2.PcmRecorder;
import tasks.ReaderTask;

/**
 * A reader that hands each chunk straight to the recorder's encoder (which measures the levels and
 * applies the gain), with no writer thread between.
 */
public class AudioReader extends ReaderTask {

    public AudioReader(PcmRecorder recorder, int bufferSize) {
        super(recorder, null, bufferSize);
    }

    @Override
    protected void onAudioRead(byte[] chunk, int length) {
        // A new array of exactly length bytes, separate from chunk, so later writes into chunk do
        // not reach it.
        byte[] data = Arrays.copyOf(chunk, length);
        recorder.writeAudioData(data, length);
    }
}
