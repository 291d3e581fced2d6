/*
 * Consumer side of the PCM recorder, draining the AudioBuffer that a reader fills. Each pass reads
 * from the buffer, and while data comes back it is handed to the recorder. Only when a read
 * returns nothing does the loop look at the state to stop or pause. wakeUp notifies the same lock
 * the paused branch waits on, and finishRecording runs once, after the loop.
 */
package tasks;

import java.util.Arrays;

import app.recording2.PcmRecorder;
import buffers.AudioBuffer;
import recording.RecorderState;

/**
 * Drains the buffer into the recorder (levels, file, byte count). While paused it waits on the
 * lock until wakeUp(); once stopped or aborted it writes what is left and finishes the recording.
 */
public class WriterTask implements Runnable {

    private final PcmRecorder recorder;
    private final AudioBuffer buffer;
    private final int bufferSize;
    private final Object lock;

    public WriterTask(PcmRecorder recorder, AudioBuffer buffer, int bufferSize, Object lock) {
        this.recorder = recorder;
        this.buffer = buffer;
        this.bufferSize = bufferSize;
        this.lock = lock;
    }

    @Override
    public void run() {
        byte[] chunk = new byte[bufferSize];
        while (true) {
            RecorderState state = recorder.getState();
            // While recording, the read waits with a timeout of 50 so an empty buffer does not
            // spin; in any other state it reads without waiting.
            int read = buffer.read(chunk, bufferSize, state == RecorderState.RECORDING ? 50 : 0);
            // Data is written before the state is checked, so after a stop the loop keeps going
            // until the buffer is empty. For example, three chunks left after STOPPED are written
            // in three passes, and then the empty read breaks.
            if (read > 0) {
                write(chunk, read);
            } else if (state == RecorderState.STOPPED || state == RecorderState.ABORTED
                    || state == RecorderState.ERROR) {
                break;
            } else if (state == RecorderState.PAUSED) {
                synchronized (lock) {
                    try {
                        // The state is checked again under the lock, so a resume whose wakeUp
                        // already ran does not leave the thread waiting; the 500 bound forces a
                        // recheck even without a notify.
                        if (recorder.getState() == RecorderState.PAUSED) lock.wait(500);
                    } catch (InterruptedException e) {
                        // An interrupt leaves the loop but still reaches finishRecording.
                        break;
                    }
                }
            }
        }
        recorder.finishRecording();
    }

    private void write(byte[] chunk, int length) {
        // A partial read is copied to exactly length bytes, so processAmplitudes sees no stale
        // tail; for example, 1000 bytes of a 4096-byte chunk become a 1000-byte array.
        byte[] data = length == chunk.length ? chunk : Arrays.copyOf(chunk, length);
        recorder.processAmplitudes(data);
        recorder.writeAudioData(data, length);
        recorder.addBytes(length);
    }

    public void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
