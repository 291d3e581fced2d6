/*
 * Tests the Dropbox connection end to end, in the same shape as the Drive test but with provider
 * id 0 and Dropbox's sign-in activity. The first test starts from the disconnected drawer header,
 * opens the chooser and then the settings screen. It returns from sign-in, runs the queued work
 * and checks the uploaded bytes. Back on the main screen it waits for the account name and
 * picture, then checks that the connected header opens settings directly. The other tests connect
 * through host.dropboxConnected and open settings with id 0.
 */
package app.cloud.dropbox;

import static app.cloud.CloudTestHost.drawerHeader;
import static app.cloud.CloudTestHost.idle;
import static app.cloud.CloudTestHost.text;
import static app.cloud.CloudTestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;


import androidx.fragment.app.DialogFragment;

import com.audioRec.R;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.cloud.CloudTestHost;
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity;
import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import preferences.AppPreferences;

/** J23, J24, J26 for Dropbox: connect from the chooser, the existing recordings uploaded, the account in the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropBoxSettingsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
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
        File recording = CloudTestHost.existingRecording("Morning.wav", 500);
        AppHost.bindServices();
        ActivityController<AudioRecActivity> main = Robolectric.buildActivity(AudioRecActivity.class).setup();
        idle();
        // Before any connection the header's text shows sync_disabled, the baseline that the
        // account name later replaces.
        assertEquals(host.app.getString(R.string.sync_disabled), text(drawerHeader(main.get(), 1)));

        // the header opens the chooser, whose Dropbox row opens the Dropbox settings screen
        drawerHeader(main.get(), 1).performClick();
        idle();
        DialogFragment chooser = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("cloud_dialog_fragment");
        chooser.requireView().findViewById(R.id.dropBoxTextView).performClick();
        idle();
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        // Here the target class is checked; the provider id 0 is checked at the end, when the
        // connected header is clicked.
        assertEquals(AutoUploadToCloudActivity.class.getName(), settings.getComponent().getClassName());
        ActivityController<AutoUploadToCloudActivity> screen = Robolectric.buildActivity(AutoUploadToCloudActivity.class, settings).setup();
        idle();

        // the sign-in screen opens; back from it, the account is connected
        assertEquals(AuthActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        // No result is delivered from the Dropbox sign-in; pausing and resuming alone is enough
        // for the screen to report the connection, as the toast and token checks show.
        screen.pause().resume();
        idle();
        assertEquals(host.app.getString(R.string.upload_to_cloud_message, "Dropbox"), ShadowToast.getTextOfLatestToast());
        // The token is checked only by its "local." prefix, which is enough to show that the
        // sign-in stored it under DROP_BOX_AUTH_TOKEN2.
        assertTrue(AppPreferences.getInstance().getString("DROP_BOX_AUTH_TOKEN2", "").startsWith("local."));

        host.runWork();
        // The uploaded copy is read from the server's Dropbox folder under the recording's own
        // file name.
        assertArrayEquals(Files.readAllBytes(recording.toPath()),
                Files.readAllBytes(new File(host.server.dropboxFolder(), "Morning.wav").toPath()));

        // back on the main screen, the drawer header shows the account and its picture
        screen.pause().stop().destroy();
        main.pause().resume();
        // The header updates asynchronously, so the account name is polled for.
        waitUntil(() -> "Local Dropbox user".equals(text(drawerHeader(main.get(), 1))));
        // the picture is the server's (a blue square; the placeholder is a person icon)
        ImageView avatar = (ImageView) drawerHeader(main.get(), 0);
        // The type check comes first because centre casts to BitmapDrawable, and reading a real
        // pixel relies on the class's native graphics mode. The second lambda builds the failure
        // message from the drawable and the server's request log.
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && centre(avatar) == 0xff3366cc,
                () -> "avatar " + avatar.getDrawable() + ", requests " + host.server.requests());
        // connected, the header opens the provider's settings
        drawerHeader(main.get(), 1).performClick();
        // Once connected, the click starts an activity directly carrying cloud id 0, with no
        // chooser in between.
        assertEquals(0, shadowOf(main.get()).getNextStartedActivity().getIntExtra("cloud_id", -1));
    }

    /**
     * Reads the pixel at the bitmap's middle using integer halves; for example, a 96 by 96 bitmap
     * is read at (48, 48).
     */
    private static int centre(ImageView view) {
        android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** J23: the options write their settings, the history lists the uploads, disconnect signs out and closes. */
    @Test
    public void optionsHistoryAndDisconnect() throws Exception {
        File recording = CloudTestHost.existingRecording("Notes.wav", 300);
        // Connects Dropbox through the host, so the settings screen opens with no sign-in step.
        host.dropboxConnected();
        AutoUploadToCloudActivity screen = host.openSettings(0).get();
        host.runWork();

        CloudTestHost.setOptionsAndCheckHistory(screen, "DROP_BOX", R.id.dropBoxHistoryButton, recording);

        // Held before disconnect so the same instance is read afterwards.
        AppPreferences prefs = AppPreferences.getInstance();
        shadowOf(screen).clickMenuItem(R.id.disconnect_from_drive);
        idle();
        assertTrue(screen.isFinishing());
        assertNull(prefs.getString("DROP_BOX_AUTH_TOKEN2", null));
        // Read with a true default, so it passes whether the Wi-Fi-only key is true or absent
        // after disconnect.
        assertTrue(prefs.getBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", true));
        // Read with a false default, so this passes only if the delete option is false or removed.
        assertFalse(prefs.getBoolean("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY", false));
    }

    @Test
    public void openedAgainAfterUploadUploadsNothingMore() throws Exception {
        host.dropboxConnected();
        // Provider id 0 selects Dropbox for the reopen check.
        host.uploadsOnceThoughSettingsOpenAgain(0);
    }
}
