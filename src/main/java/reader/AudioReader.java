package reader;

import java.util.Arrays;

import app.recording2.PcmRecorder;
import tasks.ReaderTask;

/**
 * A reader that hands each chunk straight to the recorder (levels, then its encoder), with no
 * writer thread between.
 */
public class AudioReader extends ReaderTask {

    public AudioReader(PcmRecorder recorder, int bufferSize) {
        super(recorder, null, bufferSize);
    }

    @Override
    protected void onAudioRead(byte[] chunk, int length) {
        byte[] data = Arrays.copyOf(chunk, length);
        recorder.processAmplitudes(data);
        recorder.writeAudioData(data, length);
    }
}
