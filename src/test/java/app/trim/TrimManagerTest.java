/*
 * Exercises TrimManager below the trim screen. Each test writes a source file and fills a TrimInfo
 * with the recording, output path, millisecond range and whether that range is kept or cut out. It
 * starts the trim with a listener that records events and progress. The trim runs off the test
 * thread, so the helper polls until an event arrives and the manager stops running. The MP3 cases
 * check frame arithmetic at 1152 samples per frame and 44.1 kHz, and the WAV case checks the
 * output size and the progress sequence.
 */
package app.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.recording.ui.TrimListener;
import app.recording3.ImportedRecording;
import app.recording3.Mp3Recording;
import app.recording3.WavRecording;
import app.soundfile.AudioReader;
import app.velretor.PlayerTab;
import audiorec.com.gui.playback.trim.TrimScreen;

/** The cut rules TrimManager applies, below the trim screen (J17). */
@RunWith(RobolectricTestRunner.class)
public class TrimManagerTest {

    /**
     * Copy-on-write lists, because callbacks are appended from the trim's thread while the test
     * thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Double> progress = new CopyOnWriteArrayList<>();

    private final TrimListener listener = new TrimListener() {
        @Override public void onError() { events.add("error"); }
        @Override public void onProgress(double percent) { progress.add(percent); }
        @Override public void onFinished() { events.add("finished"); }
        @Override public void onCancel() { events.add("cancel"); }
    };

    /**
     * cutOut false keeps start to end; true removes that range and keeps the rest.
     */
    private void trim(app.recording3.Recording recording, String path, long start, long end, boolean cutOut)
            throws InterruptedException {
        TrimInfo info = new TrimInfo();
        info.recording = recording;
        info.path = path;
        info.startMillis = start;
        info.endMillis = end;
        info.cutOut = cutOut;
        TrimManager.getInstance().startTrim(info, listener);
        // Waits up to 5 s for the first event, then up to 1 s more for the running flag to clear;
        // neither wait fails on timeout, and the assertions afterwards do.
        for (int i = 0; i < 500 && events.isEmpty(); i++) Thread.sleep(10);
        for (int i = 0; i < 100 && TrimManager.getInstance().isRunning(); i++) Thread.sleep(10);
    }

    @Test
    public void mp3KeepsTheWholeFramesThatHoldTheRange() throws Exception {
        File source = TrimScreen.write("tone.mp3", TrimScreen.mp3(10000));
        File out = new File(source.getParentFile(), "tone part.mp3");

        trim(new Mp3Recording(source), out.getAbsolutePath(), 2000, 5000, false);

        assertEquals("[finished]", events.toString());
        AudioReader whole = AudioReader.open(source.getAbsolutePath(), null);
        AudioReader part = AudioReader.open(out.getAbsolutePath(), null);
        // 3 s at 44.1 kHz in frames of 1152 samples, rounded up to whole frames
        assertEquals((3 * 44100 + 1151) / 1152, part.getFrameCount());
        assertEquals(44100, part.getSampleRate());
        // 10 s is 441000 samples, about 383 frames.
        assertTrue(whole.getFrameCount() > 380);
        // A finished MP3 trim ends with a progress report of exactly 100.
        assertEquals(100.0, progress.get(progress.size() - 1), 0.0);
    }

    @Test
    public void mp3CutLeavesOutTheFramesThatHoldOnlyTheRange() throws Exception {
        File source = TrimScreen.write("tone.mp3", TrimScreen.mp3(10000));
        File out = new File(source.getParentFile(), "tone cut.mp3");

        // Frame 76 (samples 87552 to 88704) and frame 191 (220032 to 221184) also hold sound
        // outside the range, so both stay; frames 77 to 190 go, 114 in all.
        trim(new Mp3Recording(source), out.getAbsolutePath(), 2000, 5000, true);

        assertEquals("[finished]", events.toString());
        // frames 0 to 76 hold the first 2 s (77 × 1152 ≥ 88200 samples); 5 s falls in frame 191
        assertEquals(AudioReader.open(source.getAbsolutePath(), null).getFrameCount() - (191 - 77),
                AudioReader.open(out.getAbsolutePath(), null).getFrameCount());
    }

    @Test
    public void aTargetThatCannotBeOpenedEndsTheTrimWithNoListener() throws Exception {
        // 64 bytes are enough, because the extractor shadow serves the AAC track registered for
        // this path.
        File source = TrimScreen.write("song.m4a", new byte[64]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[64]);
        TrimInfo info = new TrimInfo();
        info.recording = new ImportedRecording(source);
        // The "no folder" directory is never created, so the output cannot be opened.
        info.path = new File(source.getParentFile(), "no folder/song part.m4a").getAbsolutePath();
        // startMillis is left at 0, so the range is the first second.
        info.endMillis = 1000;

        // the trim screen has gone, so no listener hears the error
        TrimManager.getInstance().startTrim(info, null);
        // With a null listener there is no event to wait for, so the loop polls up to 5 s while
        // any thread of a class nested in TrimManager is alive.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith("app.trim.TrimManager$")); i++) Thread.sleep(10);
        assertFalse(TrimManager.getInstance().isRunning());
    }

    @Test
    public void wavProgressClimbsAndACutOfEverythingIsAnError() throws Exception {
        File source = PlayerTab.writeWav("speech.wav", 10000, 1_000_000_000L);
        File out = new File(source.getParentFile(), "speech part.wav");

        trim(new WavRecording(source), out.getAbsolutePath(), 1000, 9000, false);
        assertEquals("[finished]", events.toString());
        // 1000 to 9000 ms keeps 8 s; at 16000 bytes a second after a 44-byte header the file is 44
        // + 128000 = 128044 bytes.
        assertEquals(44 + 8 * 16000, out.length());
        // Progress must never go back down.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));
        assertTrue(progress.get(progress.size() - 1) >= 90);

        // a cut as long as the recording leaves nothing: an error, and no file
        events.clear();
        File none = new File(source.getParentFile(), "none.wav");
        // Cutting 0 to 10000 ms from a 10 s source leaves zero length.
        trim(new WavRecording(source), none.getAbsolutePath(), 0, 10000, true);
        assertEquals("[error]", events.toString());
        assertTrue(!none.exists());
    }
}
