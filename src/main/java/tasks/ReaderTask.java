/*
 * Producer side of the PCM recorder. On its own thread it repeatedly reads fixed-size chunks from
 * the recorder's AudioRecord and passes them to onAudioRead, which by default writes them into the
 * shared AudioBuffer for WriterTask to drain. The state is checked before each read, and
 * onReaderExited is always called when the loop ends.
 */
package tasks;

import android.media.AudioRecord;
import android.util.Log;

import app.recording2.PcmRecorder;
import buffers.AudioBuffer;
import recording.RecorderState;

/**
 * Reads the recorder's AudioRecord while it records and hands each chunk on; ends when the
 * recorder leaves RECORDING (pause, stop, abort) or a read fails.
 */
public class ReaderTask implements Runnable {

    protected final PcmRecorder recorder;
    private final AudioBuffer buffer;
    protected final int bufferSize;

    public ReaderTask(PcmRecorder recorder, AudioBuffer buffer, int bufferSize) {
        this.recorder = recorder;
        this.buffer = buffer;
        this.bufferSize = bufferSize;
    }

    @Override
    public void run() {
        AudioRecord record = recorder.getAudioRecord();
        // One array is reused for every read; only its first read bytes are new on each pass.
        byte[] chunk = new byte[bufferSize];
        while (record != null && recorder.getState() == RecorderState.RECORDING) {
            int read = record.read(chunk, 0, bufferSize);
            // Negative values are AudioRecord error codes; zero bytes is not an error and just
            // loops again.
            if (read < 0) {
                Log.e("ReaderTask", "AudioRecord.read failed: " + read);
                break;
            }
            if (read > 0) {
                onAudioRead(chunk, read);
            }
        }
        // Also reached when getAudioRecord returned null, so the recorder is told even if no read
        // happened.
        recorder.onReaderExited();
    }

    /**
     * Subclasses can override this to handle each chunk differently.
     */
    protected void onAudioRead(byte[] chunk, int length) {
        buffer.write(chunk, 0, length);
    }
}
