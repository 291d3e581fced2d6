/*
 * Checks the cards shown as the first row of the player list, using PlayerTab to write recordings,
 * open the tab and lay out its list. The backup card opens the cloud chooser, hides for good
 * through a saved flag, and hides while a cloud provider reports itself connected. The import card
 * appears when an old recordings folder is saved and the backup card is hidden. It copies the old
 * files into the recordings folder through a WorkManager job, so that test starts WorkManager if
 * needed and polls for both the file and the job.
 */
package app.velretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.cloud.CloudProvider;
import app.cloud.CloudProvidersApi;
import audiorec.com.gui.recordings.MoveRecordingsWorker;
import dialogs.CloudDialogFragment;
import preferences.AppPreferences;

/** J16: the backup card and the import-old-recordings card at the head of the player list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN)
public class ExtraCardsTest {

    @Test
    public void backupCardOpensTheCloudChooserAndCanBeDismissed() throws Exception {
        // A recording on disk gives the tab a list for the card to head.
        PlayerTab.writeWav("a.wav", 1000, 1_000_000_000L);
        PlayerTab tab = PlayerTab.open();

        View card = tab.list.getChildAt(0);
        card.findViewById(R.id.backupActionButton).performClick();
        PlayerTab.idle();
        assertTrue(tab.activity.getSupportFragmentManager().findFragmentByTag("cloud_dialog_fragment")
                instanceof CloudDialogFragment);

        card.findViewById(R.id.doNotShowBackupAgain).performClick();
        // After relayout the first row no longer holds the backup button.
        tab.layout();
        assertNull(tab.list.getChildAt(0).findViewById(R.id.backupActionButton));
        assertTrue(AppPreferences.getInstance().getBoolean("AudioRec_hideBackupCard", false));
    }

    @Test
    public void backupCardLeavesWhileAProviderIsConnected() throws Exception {
        PlayerTab.writeWav("a.wav", 1000, 1_000_000_000L);
        PlayerTab tab = PlayerTab.open();
        CloudProvider drive = CloudProvidersApi.Companion.getProviderById(CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID);

        // Connecting hides the card on the next layout and disconnecting brings it back, so the
        // card follows the live connection state rather than a saved flag.
        drive.notifyConnected();
        tab.layout();
        assertNull(tab.list.getChildAt(0).findViewById(R.id.backupActionButton));

        drive.notifyDisconnected();
        tab.layout();
        assertNotNull(tab.list.getChildAt(0).findViewById(R.id.backupActionButton));
    }

    @Test
    public void importCardImportsTheOldFolder() throws Exception {
        File old = new File(tab().getFilesDir(), "old");
        PlayerTab.writeWav(old, "old.wav", 1000, 1_000_000_000L);
        AppPreferences.getInstance().putString("AudioRec_oldRecordingsFolder", old.getAbsolutePath());
        // Hides the backup card so the import card is the first child.
        AppPreferences.getInstance().putBoolean("AudioRec_hideBackupCard", true);
        // The import reads from the old folder, so read access is granted first.
        shadowOf(tab()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean started = false;
        try {
            // getInstance throws IllegalStateException when WorkManager was never initialized;
            // only then does the test initialize it and remember doing so.
            WorkManager.getInstance(tab());
        } catch (IllegalStateException notStartedByTheManifest) {
            WorkManager.initialize(tab(), new Configuration.Builder().build());
            started = true;
        }
        PlayerTab tab = PlayerTab.open();

        View card = tab.list.getChildAt(0);
        assertNotNull(card.findViewById(R.id.velreTorActionButton));
        // The click saves hideImportRecsCard and queues the move job.
        card.findViewById(R.id.velreTorActionButton).performClick();
        PlayerTab.idle();
        assertTrue(AppPreferences.getInstance().getBoolean("AudioRec_hideImportRecsCard", false));
        File imported = new File(PlayerTab.recordingsDir(), "old.wav");
        // Polls up to 5 s, idling the main looper each time, until the file appears in the
        // recordings folder.
        for (int i = 0; i < 100 && !imported.exists(); i++) {
            Thread.sleep(50);
            PlayerTab.idle();
        }
        assertTrue(imported.exists());
        List<WorkInfo> work = WorkManager.getInstance(tab()).getWorkInfosByTag(MoveRecordingsWorker.class.getName()).get();
        // Then waits up to 5 s for the job tagged with the worker's class name to finish, so it
        // does not run on into the next test.
        for (int i = 0; i < 100 && !work.isEmpty() && !work.get(0).getState().isFinished(); i++) {
            Thread.sleep(50);
            PlayerTab.idle();
            work = WorkManager.getInstance(tab()).getWorkInfosByTag(MoveRecordingsWorker.class.getName()).get();
        }
        PlayerTab.idle();
        // Clears the instance this test installed, leaving WorkManager uninitialized for later
        // tests as it was before.
        if (started) WorkManagerImpl.setDelegate(null);
    }

    private static android.app.Application tab() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
