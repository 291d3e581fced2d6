/*
 * Tests the cloud upload work against CloudTestHost's local server, with an account connected
 * before each test. One test records through the real UI, using a shadow audio source that sleeps
 * as long as the audio it returns would last. It names the file in the prompt and checks the
 * uploaded bytes and the local deletion. The other tests check retry and cancel off Wi-Fi, a retry
 * after the server fails, failure with no provider, and that files left when the work stops stay
 * pending. tearDown resets the shared recorder instance and the audio source between tests.
 */
package audiorec.com.gui.cloud.tasks;

import static app.cloud.CloudTestHost.idle;
import static app.cloud.CloudTestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.work.WorkInfo;

import com.audioRec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.JobKt;

import app.cloud.CloudHelpers;
import app.cloud.CloudTestHost;
import app.cloud.PendingFile;
import app.cloud.UploadState;
import app.database.DatabaseAccess;
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity;
import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.recorder.RecorderManager;
import preferences.AppPreferences;

/** J24: new and renamed recordings are queued and uploaded; the retry and network rules around the upload work. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadWorkerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new CloudTestHost(folder.getRoot());
        host.dropboxConnected();
    }

    @After
    public void tearDown() {
        // The recorder is one shared instance, so its observers and state would otherwise carry
        // into the next test.
        RecorderManager manager = RecorderManager.getInstance();
        synchronized (manager.getObservers()) {
            manager.getObservers().clear();
        }
        manager.release();
        // Removes the source provider installed by the recording test.
        ShadowAudioRecord.clearSource();
        host.close();
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void newRecordingRenamedIsUploadedAndDeletedLocallyWhenSet() throws Exception {
        // Delete after upload, ask for a name on stop, and PCM encoding, so the recording becomes
        // a .wav named in the prompt.
        AppPreferences.getInstance().putBoolean("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", true);
        AppPreferences.getInstance().putBoolean("ask_for_filename_key", true);
        AppPreferences.getInstance().putString("encoding_key", "PCM");
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sleeps as long as the bytes would take to record: 3200 bytes of 16-bit mono at
                // 16000 Hz is 1000 × 3200 / 32000 = 100 ms, and never less than 1 ms.
                SystemClock.sleep(Math.max(1, 1000L * size / (2L * record.getChannelCount() * record.getSampleRate())));
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Counted in shorts, one per sample: 1600 shorts of mono at 16000 Hz is 100 ms.
                SystemClock.sleep(Math.max(1, 1000L * size / ((long) record.getChannelCount() * record.getSampleRate())));
                return size;
            }
        });
        AppHost.bindServices();
        AudioRecActivity activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        idle();

        // record, stop, and name the recording in the prompt
        RecorderManager manager = RecorderManager.getInstance();
        activity.findViewById(R.id.mic_button).performClick();
        waitUntil(manager::isRecording);
        // Taken while recording, since the file is renamed after the stop; its folder is where
        // Interview.wav is expected.
        File started = new File(manager.getCurrentFileName());
        // About 300 ms of audio, paced by the source's sleeps.
        SystemClock.sleep(300);
        activity.findViewById(R.id.mic_button).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("rename_dialog") != null);
        AlertDialog rename = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("rename_dialog")).getDialog();
        ((EditText) rename.findViewById(R.id.rename_editText)).setText("Interview");
        rename.findViewById(R.id.positive_button).performClick();
        idle();
        File recording = new File(started.getParentFile(), "Interview.wav");
        // Read before the work runs, because the setting deletes the local file after upload.
        byte[] recorded = bytes(recording);

        host.runWork();
        assertArrayEquals(recorded, bytes(new File(host.server.dropboxFolder(), "Interview.wav")));
        // Waited for rather than asserted at once.
        waitUntil(() -> !recording.exists());
    }

    @Test
    public void offWifiTheWorkIsRetriedThenCancelled() throws Exception {
        CloudTestHost.existingRecording("Talk.wav", 300);
        // false: on mobile data, not Wi-Fi.
        host.network(false);
        host.openSettings(0);

        // Wi-Fi only (the default) and on mobile data: the work asks to be retried, nothing is sent
        host.runWork();
        WorkInfo work = host.uploadWork(0).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // ENQUEUED with one attempt counted means the work ran once and asked to be retried.
        assertEquals(1, work.getRunAttemptCount());
        assertFalse(new File(host.server.dropboxFolder(), "Talk.wav").exists());

        // the network policy cancels it while off Wi-Fi
        host.networkChanges(false);
        assertEquals(WorkInfo.State.CANCELLED, host.uploadWork(0).get(0).getState());
    }

    @Test
    public void failedUploadStaysQueuedAndIsSentWhenWifiReturns() throws Exception {
        File recording = CloudTestHost.existingRecording("Talk.wav", 300);
        // The server refuses during the first run, so nothing is sent and the file stays queued.
        host.serverDown(true);
        host.openSettings(0);
        host.runWork();

        host.serverDown(false);
        assertFalse(new File(host.server.dropboxFolder(), "Talk.wav").exists());
        // Back on Wi-Fi, the next run sends the whole file.
        host.networkChanges(true);
        host.runWork();
        assertArrayEquals(bytes(recording), bytes(new File(host.server.dropboxFolder(), "Talk.wav")));
    }

    @Test
    public void workFailsOnceNoProviderIsConnected() throws Exception {
        CloudTestHost.existingRecording("Talk.wav", 300);
        AutoUploadToCloudActivity screen = host.openSettings(0).get();
        // The work must be queued before the disconnect, so the run below is the one that finds no
        // provider.
        waitUntil(() -> !host.uploadWork(0).isEmpty());
        shadowOf(screen).clickMenuItem(R.id.disconnect_from_drive);
        host.runWork();
        assertEquals(WorkInfo.State.FAILED, host.uploadWork(0).get(0).getState());
    }

    @Test
    public void filesLeftWhenTheWorkStopsStayQueued() throws Exception {
        for (String name : new String[]{"One.wav", "Two.wav", "Three.wav"}) {
            // Three files are queued straight into the pending uploads.
            CloudHelpers.Companion.enqueuePendingUpload(CloudTestHost.existingRecording(name, 100));
        }
        // the work is stopped while the first file uploads; that one is sent
        CloudUploadTask task = new CloudUploadTask() {
            @Override
            protected Object uploadFile(PendingFile file, Continuation<? super UploadState> completion) {
                // Cancels the coroutine's job from inside the first upload but reports that file
                // as finished, so the task stops after one file.
                JobKt.cancel(completion.getContext(), null);
                UploadState sent = new UploadState();
                sent.setFinished(true);
                return sent;
            }
        };
        try {
            // runBlocking runs the suspending upload on this thread until it ends; the
            // cancellation comes out as CancellationException.
            BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                    (scope, completion) -> task.upload(host.app, false, completion));
        } catch (CancellationException stopped) {
            // the stopped work ends as cancelled
        }
        // 3 queued − 1 sent = 2 rows left pending.
        assertEquals(2, DatabaseAccess.getInstance().countRows("cloud_upload_pending", "_id"));
    }
}
