/*
 * Runs the recorder tests end to end under Robolectric with a fake microphone. prepare resets the
 * broadcast-manager singleton, grants permissions, stores the chosen encoding, installs the tone
 * source and binds the services; start then builds the main activity on top of that. The tone
 * source sleeps for as long as the audio it hands out would last, so recording threads advance at
 * about real speed. waitFor and recordFor alternate idling the main looper with short sleeps, so
 * posted callbacks run while those threads work. finish undoes all of this after each test, and
 * checkWav checks the file that was written.
 */
package audiorec.com.gui.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import preferences.AppPreferences;
import recordpath.PathProviderHolder;

/** Starts the app for the recorder tests, feeds the microphone a 440 Hz tone and waits for the recorder. */
public final class RecorderTestSupport {

    /**
     * Peak sample value in 16-bit units; callers pass it back to checkWav as the expected peak,
     * which must match within 10%.
     */
    public static final int TONE_AMPLITUDE = 8000;

    /**
     * Set only by start; it stays null when a test calls only prepare, and finish checks for that.
     */
    public ActivityController<AudioRecActivity> controller;

    /** The microphone: a 440 Hz sine at the recorder's rate, delivered in real time like a device. */
    public static void feedTone() {
        // Each AudioRecord gets its own source, with its own frame counter, so the sine's phase
        // carries over from one read to the next.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts frames, not bytes; every channel of a frame gets the same sample.
            long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int channels = record.getChannelCount();
                int rate = record.getSampleRate();
                // Drops a partial frame: for stereo a frame is 4 bytes, so a request of 1026 bytes
                // fills and returns 1024.
                size -= size % (2 * channels);
                for (int i = 0; i < size; i += 2 * channels, frame++) {
                    // The phase is 2π·440·frame/rate; at 44100 Hz one period is about 100 frames,
                    // and 8000 fits in a short without clipping.
                    short s = (short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * 440 * frame / rate));
                    for (int c = 0; c < channels; c++) {
                        // Writes little-endian, low byte first, the layout AudioRecord delivers
                        // for 16-bit PCM.
                        data[offset + i + 2 * c] = (byte) s;
                        data[offset + i + 2 * c + 1] = (byte) (s >> 8);
                    }
                }
                // Sleeps as long as the bytes would play: bytes / (2·channels·rate) seconds, so
                // 3528 mono bytes at 44100 Hz take 3528/88200 s = 40 ms.
                pace(1000L * size / (2L * channels * rate));
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                for (int i = 0; i < size; i++, frame++) {
                    data[offset + i] = (short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * 440 * frame / rate));
                }
                // Here size counts shorts, so the duration is size / (channels·rate); 882 mono
                // shorts at 44100 Hz give 20 ms.
                pace(1000L * size / ((long) record.getChannelCount() * rate));
                return size;
            }
        });
    }

    /**
     * Sleeps at least 1 ms, so even a tiny read yields. An interrupt sets the thread's flag again
     * rather than being lost.
     */
    private static void pace(long ms) {
        try {
            Thread.sleep(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Grants the permissions, feeds the tone, binds the services and opens the main screen on the recorder tab. */
    public AudioRecActivity start(String encoding) {
        prepare(encoding);
        controller = Robolectric.buildActivity(AudioRecActivity.class).setup();
        // Lets work posted by the activity's create and resume settle before the test touches the
        // screen.
        idle();
        return controller.get();
    }

    /** What the start needs without the main screen: permissions, the tone, the bound services. */
    public void prepare(String encoding) {
        // Setting the R3_LOG environment variable sends Robolectric's log to stdout.
        if (System.getenv("R3_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // one process holds one application: the previous test's LocalBroadcastManager (and its context) goes
        org.robolectric.util.ReflectionHelpers.setStaticField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null encoding leaves the stored preference as it is.
        if (encoding != null) AppPreferences.getInstance().putString("encoding_key", encoding);
        // The tone source is installed before the services are bound, so any recording they start
        // reads the tone.
        feedTone();
        AppHost.bindServices();
    }

    public void finish() {
        RecorderManager manager = RecorderManager.getInstance();
        // Aborts only an active or paused recording, then waits up to 5 s for both flags to drop
        // so the recorder thread ends before the activity is torn down.
        if (manager.isRecording() || manager.isPaused()) {
            manager.abortRecording();
            waitFor(() -> !manager.isRecording() && !manager.isPaused(), 5000);
        }
        if (controller != null) controller.pause().stop().destroy();
        // Clears the observers while holding the list's own monitor, so it does not overlap code
        // that locks the same list.
        synchronized (manager.getObservers()) {
            manager.getObservers().clear();
        }
        manager.release();
        // Removes the tone source so the next test starts without it.
        ShadowAudioRecord.clearSource();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background recorder threads run meanwhile). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Idles and checks at least once, even with a zero timeout. After the deadline it fails
        // with "timed out", and the 10 ms sleep gives background threads time to run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public View view(int id) {
        return controller.get().findViewById(id);
    }

    public void click(int id) {
        // performClick returns true only when a click listener handled the click, so a view
        // without a listener fails here.
        assertTrue(view(id).performClick());
        idle();
    }

    /** Records for about ms milliseconds of tone. */
    public static void recordFor(long ms) {
        RecorderManager manager = RecorderManager.getInstance();
        // Waits up to 5 s for recording to start, so the ms are counted from the real start.
        waitFor(manager::isRecording, 5000);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            pace(10);
        }
    }

    public static File[] recordings() {
        File dir = PathProviderHolder.getInstance().getRecordingDir(RuntimeEnvironment.getApplication());
        // Skips folders and names that begin with a dot. listFiles returns null when the folder is
        // missing, which becomes an empty array.
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        return files == null ? new File[0] : files;
    }

    /** Checks the WAV header against the file and the tone in it; returns the PCM length in bytes. */
    public static long checkWav(File file, int rate, int channels, int amplitude) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            byte[] tag = new byte[4];
            f.readFully(tag);
            assertEquals("RIFF", new String(tag, "US-ASCII"));
            // Offsets of the 44-byte WAV header: the RIFF size at 4 is the file length minus 8.
            assertEquals(file.length() - 8, readIntLE(f, 4));
            // Offset 20 holds the format in the low 16 bits and the channel count in the high 16;
            // the unsigned shift keeps the channel count.
            assertEquals(channels, readIntLE(f, 20) >>> 16);
            assertEquals(rate, readIntLE(f, 24));
            // Byte rate for 16-bit samples: 44100 Hz mono gives 88200.
            assertEquals(rate * channels * 2, readIntLE(f, 28));
            // The data size at 40 must cover the rest of the file, so nothing may follow the PCM.
            assertEquals(file.length() - 44, readIntLE(f, 40));
            // Skips 2000 bytes of PCM, then reads 200 samples (400 bytes). At 44100 Hz mono that
            // is about 4.5 ms, roughly two periods of 440 Hz, enough to reach a crest.
            f.seek(44 + 2000);
            int peak = 0;
            for (int i = 0; i < 200; i++) {
                peak = Math.max(peak, Math.abs((short) ((f.read() & 0xff) | (f.read() << 8))));
            }
            // With amplitude 8000, any peak from 7201 to 8799 passes.
            assertTrue("peak " + peak, Math.abs(peak - amplitude) < amplitude / 10);
            return file.length() - 44;
        }
    }

    /**
     * Seeks to pos and joins four bytes, least significant first, into a signed int.
     */
    public static int readIntLE(RandomAccessFile f, long pos) throws IOException {
        f.seek(pos);
        return (f.read() & 0xff) | (f.read() & 0xff) << 8 | (f.read() & 0xff) << 16 | (f.read() & 0xff) << 24;
    }
}
