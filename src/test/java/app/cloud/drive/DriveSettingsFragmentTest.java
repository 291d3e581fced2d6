/*
 * Tests the Google Drive connection end to end under Robolectric. Each test gets a fresh
 * CloudTestHost over a temporary folder, which supplies the application, the server and the work
 * runner, and closes it afterwards. The first test goes from the main screen's drawer header to
 * the provider chooser, then into the settings screen and through the Google sign-in result. It
 * then runs the queued work and compares the uploaded bytes with the local recording. The other
 * tests sign in first with GoogleSignIn.signInLocalAccount and open the settings screen directly
 * with provider id 1.
 */
package app.cloud.drive;

import static app.cloud.CloudTestHost.drawerHeader;
import static app.cloud.CloudTestHost.idle;
import static app.cloud.CloudTestHost.text;
import static app.cloud.CloudTestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import androidx.fragment.app.DialogFragment;

import com.audioRec.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.cloud.CloudProvidersApi;
import app.cloud.CloudTestHost;
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity;
import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import preferences.AppPreferences;

/** J23, J24, J26 for Google Drive: connect from the chooser, the existing recordings uploaded, the account in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DriveSettingsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Rebuilt in setUp for every test, so no test sees another's files, preferences or server
     * state; tearDown must close it.
     */
    private CloudTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new CloudTestHost(folder.getRoot());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void connectFromChooserUploadsRecordingsAndShowsAccount() throws Exception {
        File recording = CloudTestHost.existingRecording("Evening.wav", 500);
        AppHost.bindServices();
        ActivityController<AudioRecActivity> main = Robolectric.buildActivity(AudioRecActivity.class).setup();
        idle();

        // the header opens the chooser, whose Drive row opens the Drive settings screen
        drawerHeader(main.get(), 2).performClick();
        idle();
        DialogFragment chooser = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("cloud_dialog_fragment");
        chooser.requireView().findViewById(R.id.driveTextView).performClick();
        idle();
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        // The settings intent carries the provider id, which is 1 for Drive; the later tests pass
        // the same 1 to openSettings and uploadsOnceThoughSettingsOpenAgain.
        assertEquals(1, settings.getIntExtra("cloud_id", -1));
        ActivityController<AutoUploadToCloudActivity> screen = Robolectric.buildActivity(AutoUploadToCloudActivity.class, settings).setup();
        idle();

        // the Google sign-in screen opens and signs the account in
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The screen starts sign-in for a result, so the reply has to be fed back through
        // receiveResult and not by a plain resume.
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Creating the hub from the same intent gives it a result code and result intent, which
        // are then handed back to the settings screen as the sign-in's answer.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get();
        // Pausing before receiveResult and resuming after it follows the order in which Android
        // delivers an activity result to a paused activity.
        screen.pause();
        shadowOf(screen.get()).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        screen.resume();
        idle();
        // The expected toast is built from the upload_to_cloud_message format with "Google Drive",
        // so a different display name fails this check.
        assertEquals(host.app.getString(R.string.upload_to_cloud_message, "Google Drive"), ShadowToast.getTextOfLatestToast());

        // Uploads run only when the queued work is run; until then the server holds no copy.
        host.runWork();
        File uploaded = host.server.driveFile("Evening.wav");
        assertNotNull(uploaded);
        // The comparison is byte for byte, so any truncation or change of the file during upload
        // fails the test.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(uploaded.toPath()));

        // Destroying the settings screen and then pausing and resuming the main screen is what
        // gives the drawer the chance to show the new account.
        screen.pause().stop().destroy();
        main.pause().resume();
        // The header text changes asynchronously, so waitUntil polls for the account name instead
        // of asserting once.
        waitUntil(() -> "Local user".equals(text(drawerHeader(main.get(), 1))));
    }

    /** J23: the options write their settings, the history lists the uploads, disconnect signs out and closes. */
    @Test
    public void optionsHistoryAndDisconnect() throws Exception {
        File recording = CloudTestHost.existingRecording("Notes.wav", 300);
        // Signed in before the screen opens, so no sign-in screen is involved and the existing
        // recording is uploaded once the work runs.
        GoogleSignIn.signInLocalAccount(host.app);
        AutoUploadToCloudActivity screen = host.openSettings(1).get();
        host.runWork();
        assertNotNull(host.server.driveFile("Notes.wav"));

        // Shared with the Dropbox test, which passes "DROP_BOX" as the preference prefix; here the
        // keys start with "DRIVE" and the Drive history button is used.
        CloudTestHost.setOptionsAndCheckHistory(screen, "DRIVE", R.id.driveHistoryButton, recording);

        // Disconnect uses the menu item with the same id for both providers.
        shadowOf(screen).clickMenuItem(R.id.disconnect_from_drive);
        idle();
        assertTrue(screen.isFinishing());
        assertNull(GoogleSignIn.getLastSignedInAccount(host.app));
        // Read with a false default, so this passes only if the option is false or removed after
        // disconnect.
        assertFalse(AppPreferences.getInstance().getBoolean("DRIVE_DELETE_ON_CLOUD_TOO_KEY", false));
        assertNull(CloudProvidersApi.getActiveProvider(host.app));
    }

    @Test
    public void openedAgainAfterUploadUploadsNothingMore() throws Exception {
        GoogleSignIn.signInLocalAccount(host.app);
        // Provider id 1 selects Drive; the helper opens the settings again after the upload and
        // checks that nothing more is sent.
        host.uploadsOnceThoughSettingsOpenAgain(1);
    }
}
