/*
 * A Robolectric test of cloud sync after edits in the player list, for Dropbox and Google Drive,
 * against the local server that CloudTestHost starts. Each test connects a provider and uploads
 * the two WAV files written in setUp, by opening that provider's settings screen and running the
 * scheduled work. It then renames and deletes recordings in the player tab and polls the server
 * until the change shows. The Dropbox test checks that a delete follows the delete-on-cloud
 * setting; the Drive test turns that setting on before uploading.
 */
package app.cloud;

import static app.cloud.CloudTestHost.waitUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import com.audioRec.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.velretor.PlayerTab;
import preferences.AppPreferences;

/** J25: a recording renamed or deleted in the player list is renamed, or deleted when so set, on the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN)
public class CloudProvidersApiTest {
    /**
     * A fresh folder per test, where the host's server keeps its files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudTestHost host;
    private PlayerTab tab;

    @Before
    public void setUp() throws Exception {
        // The host is built before the WAV files are written; tearDown closes it, which restores
        // WorkManager and stops the server.
        host = new CloudTestHost(folder.getRoot());
        // Two 500 ms recordings with different time values; a.wav has the larger one.
        PlayerTab.writeWav("a.wav", 500, 3_000_000_000L);
        PlayerTab.writeWav("b.wav", 500, 2_000_000_000L);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Uploads the recordings through the provider's settings screen, then opens the player tab. */
    private void uploadThenOpenPlayer(int providerId) {
        // The store rereads the folder, so the files written in setUp are known before the upload.
        app.audio.files.RecordingsStore.getInstance().load(host.app);
        // The screen is opened and taken down again; runWork then runs whatever work was scheduled
        // by then, and fails after about 5 s if there is none.
        host.openSettings(providerId).pause().stop().destroy();
        host.runWork();
        tab = PlayerTab.open();
    }

    private void delete(String name) {
        // Picks the recording in the tab and confirms the delete dialog's positive button; idle
        // lets the deletion's main-thread work finish.
        tab.pick(name, 3);
        tab.dialog("delete_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerTab.idle();
    }

    @Test
    public void dropboxRenamesAndDeletesOnlyWhenSet() throws Exception {
        host.dropboxConnected();
        // The Dropbox test passes 0 here, and the Drive test passes 1.
        uploadThenOpenPlayer(0);
        File cloud = host.server.dropboxFolder();
        assertTrue(new File(cloud, "b.wav").exists());

        tab.rename("a", "interview");
        // Passes only once the new name exists and the old one is gone, so a copy without a delete
        // would fail.
        waitUntil(() -> new File(cloud, "interview.wav").exists() && !new File(cloud, "a.wav").exists());

        // without "delete on cloud too" the cloud copy stays
        delete("b");
        AppPreferences.getInstance().putBoolean("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY", true);
        delete("interview");
        waitUntil(() -> !new File(cloud, "interview.wav").exists());
        // b was deleted before the setting was on, so its cloud copy must still exist after
        // interview's copy is gone.
        assertTrue(new File(cloud, "b.wav").exists());
    }

    @Test
    public void driveRenamesAndDeletesWhenSet() throws Exception {
        // A signed-in local Google account makes Drive available, and the delete setting is on
        // before anything is uploaded.
        GoogleSignIn.signInLocalAccount(host.app);
        AppPreferences.getInstance().putBoolean("DRIVE_DELETE_ON_CLOUD_TOO_KEY", true);
        uploadThenOpenPlayer(1);
        assertNotNull(host.server.driveFile("a.wav"));

        tab.rename("a", "interview");
        waitUntil(() -> host.server.driveFile("interview.wav") != null && host.server.driveFile("a.wav") == null);
        delete("b");
        // With the setting on from the start, deleting b removes the Drive file too.
        waitUntil(() -> host.server.driveFile("b.wav") == null);
    }
}
