/*
 * Tests the worker that copies or moves recordings, once through the drawer's import flow and
 * otherwise by enqueueing it directly. The direct runs pass the input keys FromFolder, ToFolder,
 * DeleteOriginalFile and Uris. run starts WorkManager through MainScreen, enqueues a one-time
 * request and polls its WorkInfo until it reaches a finished state, so each test reads the final
 * state and output data. The cases cover picked files that are copied, folder moves that replace
 * same-named files and delete the sources, content URIs of unknown size, and an empty source
 * folder that fails.
 */
package audiorec.com.gui.recordings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.audio.files.RecordingsStore;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainScreen;
import recordpath.PathProviderHolder;

@RunWith(RobolectricTestRunner.class)
public class MoveRecordingsWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the parent folders and overwrites any existing file of that name.
     */
    private static File write(File dir, String name, String content) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Runs the worker as WorkManager (set up by the manifest's InitializationProvider) runs it. */
    private WorkInfo run(Data input) throws Exception {
        // Called before every enqueue; a test may call run more than once, as the last test does.
        MainScreen.startWorkManager();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MoveRecordingsWorker.class).setInputData(input).build();
        WorkManager.getInstance(app).enqueue(request);
        // A one-element array, because the lambda cannot assign a local variable.
        WorkInfo[] info = new WorkInfo[1];
        MainScreen.waitUntil(() -> {
            try {
                // get() blocks on the future; any exception it throws becomes a test failure.
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so callers assert the exact
            // state themselves.
            return info[0] != null && info[0].getState().isFinished();
        });
        return info[0];
    }

    /** J22: drawer import; the picked files are copied into the recordings folder, the originals stay. */
    @Test
    public void importCopiesPickedFilesIntoRecordings() throws Exception {
        File picked = new File(app.getCacheDir(), "picked");
        // "first file" is 10 bytes, the length the wait below looks for in the copy.
        Uri first = Uri.fromFile(write(picked, "call.mp4", "first file"));
        File song = new File(picked, "song.wav");
        MainScreen.wav(song, 1000);
        Uri second = Uri.fromFile(song);
        AudioRecActivity main = MainScreen.start();
        // The drawer item starts a chooser that wraps the GET_CONTENT request.
        Intent chooser = MainScreen.drawer(main, R.id.import_recordings);
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());

        Intent result = new Intent();
        // Two items in one ClipData, as a picker returns them for a multiple choice.
        ClipData clip = ClipData.newRawUri("picked", first);
        clip.addItem(new ClipData.Item(second));
        result.setClipData(clip);
        // Hands the pick back to the activity as if the picker had returned it; the copy then runs
        // in the background.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);

        File recordings = PathProviderHolder.getInstance().getRecordingDir(app);
        String song2 = new File(recordings, "song.wav").getAbsolutePath();
        // the imported recording joins the recordings the player lists
        assertTrue(MainScreen.waitUntil(() -> RecordingsStore.getInstance().getRecording(song2) != null
                && new File(recordings, "call.mp4").length() == 10));
        // 1044 is a 44-byte header plus the 1000 bytes passed to MainScreen.wav.
        assertEquals(1044, new File(song2).length());
        assertEquals("first file", read(new File(recordings, "call.mp4")));
        assertTrue(new File(picked, "call.mp4").exists());
    }

    /** Moving a folder: audio files only, a same-named file in the target is replaced, the originals go. */
    @Test
    public void moveReplacesSameNamedFilesAndDeletesOriginals() throws Exception {
        File from = new File(app.getFilesDir(), "old");
        File to = new File(app.getFilesDir(), "new");
        write(from, "a.wav", "new take");
        write(from, "b.mp3", "second");
        write(from, "notes.txt", "not audio");
        // The old target file is longer than the new one, so a write that did not truncate would
        // leave trailing bytes and fail the read below.
        write(to, "a.wav", "older take that is longer");

        WorkInfo info = run(new Data.Builder().putString("FromFolder", from.getAbsolutePath())
                .putString("ToFolder", to.getAbsolutePath()).putBoolean("DeleteOriginalFile", true).build());

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals("new take", read(new File(to, "a.wav")));
        assertEquals("second", read(new File(to, "b.mp3")));
        assertFalse(new File(to, "notes.txt").exists());
        // Only the audio files leave the source; notes.txt is neither copied nor deleted.
        assertArrayEquals(new String[]{"notes.txt"}, from.list());
    }

    /** Picked files whose size their provider does not tell are all copied. */
    @Test
    public void copiesPickedFilesOfUnknownSize() throws Exception {
        File to = new File(app.getFilesDir(), "recs");
        to.mkdirs();
        // Only an input stream is registered for these URIs, so nothing reports a size; the target
        // names come from the last path segment.
        Uri first = Uri.parse("content://picker/doc/one.wav");
        Uri second = Uri.parse("content://picker/doc/two.wav");
        shadowOf(app.getContentResolver()).registerInputStream(first, new java.io.ByteArrayInputStream("first take".getBytes("UTF-8")));
        shadowOf(app.getContentResolver()).registerInputStream(second, new java.io.ByteArrayInputStream("second take".getBytes("UTF-8")));

        // The final state is not checked here, only the contents of the copies.
        run(new Data.Builder().putStringArray("Uris", new String[]{first.toString(), second.toString()})
                .putString("ToFolder", to.getAbsolutePath()).build());
        assertEquals("first take", read(new File(to, "one.wav")));
        assertEquals("second take", read(new File(to, "two.wav")));
    }

    /** Copying picked files over a same-named recording replaces it and keeps the picked file; nothing to move fails. */
    @Test
    public void copyReplacesSameNamedFileAndEmptySourceFails() throws Exception {
        File to = new File(app.getFilesDir(), "recs");
        write(to, "memo.wav", "kept?");
        File picked = write(new File(app.getCacheDir(), "in"), "memo.wav", "picked memo");

        WorkInfo copied = run(new Data.Builder().putStringArray("Uris", new String[]{Uri.fromFile(picked).toString()})
                .putString("ToFolder", to.getAbsolutePath()).build());
        assertEquals(WorkInfo.State.SUCCEEDED, copied.getState());
        assertEquals("picked memo", read(new File(to, "memo.wav")));
        // Without DeleteOriginalFile the picked file stays where it was.
        assertTrue(picked.exists());

        File empty = new File(app.getFilesDir(), "empty");
        empty.mkdirs();
        // A source folder with nothing in it fails with FailureReason "EmptyFolder" in the output
        // data.
        WorkInfo failed = run(new Data.Builder().putString("FromFolder", empty.getAbsolutePath())
                .putString("ToFolder", to.getAbsolutePath()).build());
        assertEquals(WorkInfo.State.FAILED, failed.getState());
        assertEquals("EmptyFolder", failed.getOutputData().getString("FailureReason"));
    }
}
