/*
 * Exercises the actions sheet of the player list through PlayerTab. writeWav puts recordings in
 * the recordings folder, open shows the list, and pick(name, index) chooses an action by its
 * position: 0 share, 1 rename, 2 trim, 3 delete, 4 continue and 5 ringtone, as the asserted
 * results show. Dialogs are found by their tags and their buttons clicked. PlayerTab.idle lets the
 * file work finish before the disk and the list are checked. writeSettings sets the write-settings
 * app op so that the ringtone action can be tested both denied and allowed.
 */
package app.recording.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import app.recording3.Recording;
import app.velretor.PlayerTab;
import audiorec.com.gui.playback.trim.TrimActivity;

/** J14: the row actions sheet of the player list, each action to its result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN)
public class RecordingActionsTest {

    /**
     * Set in each test by PlayerTab.open, after that test's recordings are written.
     */
    private PlayerTab tab;

    /** The user's answer on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) tab.app().getSystemService(Context.APP_OPS_SERVICE);
        // Sets the op for this process's uid and the app's package; MODE_ERRORED acts as a refusal
        // and MODE_ALLOWED as a grant.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), tab.app().getPackageName(), mode);
    }

    @Test
    public void shareRenameDeleteGiveTheirResultOnDisk() throws Exception {
        File a = PlayerTab.writeWav("a.wav", 1000, 2_000_000_000L);
        File b = PlayerTab.writeWav("b.wav", 1000, 1_000_000_000L);
        tab = PlayerTab.open();

        tab.pick("a", 0);
        Intent chooser = shadowOf(tab.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share sends a list of streams even for one recording, so both the list size and the file
        // name are checked.
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).toString(), uris.get(0).toString().endsWith("a.wav"));

        tab.pick("a", 1);
        AlertDialog rename = tab.dialog("rename_dialog");
        ((EditText) rename.findViewById(R.id.rename_editText)).setText("b"); // taken: refused, the dialog stays
        rename.findViewById(R.id.positive_button).performClick();
        // The error view is shown while a.wav still exists, which proves the refused name left the
        // file untouched.
        assertEquals(android.view.View.VISIBLE, rename.findViewById(R.id.error_textView).getVisibility());
        assertTrue(a.exists());
        ((EditText) rename.findViewById(R.id.rename_editText)).setText("interview");
        rename.findViewById(R.id.positive_button).performClick();
        // The rename finishes only after idling, so the disk is checked after this.
        PlayerTab.idle();
        assertFalse(a.exists());
        assertTrue(new File(a.getParentFile(), "interview.wav").exists());
        // names() joins the shown names with commas, so the list must reflect the rename as well
        // as the disk.
        assertEquals("interview,b", tab.names());

        tab.pick("b", 3);
        // Delete asks for confirmation first; the positive button of the delete_dialog carries it
        // out.
        tab.dialog("delete_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerTab.idle();
        assertFalse(b.exists());
        assertEquals("interview", tab.names());
    }

    /** Trimming hands the recording in the intent, which carries no file descriptor whatever the recording's path. */
    @Test
    public void trimIntentCarriesNoFileDescriptor() throws Exception {
        String name = "a";
        while (new File(PlayerTab.recordingsDir(), name + ".wav").getAbsolutePath().hashCode() % 2 == 0) name += "a";
        PlayerTab.writeWav(name + ".wav", 1000, 1_000_000_000L);
        tab = PlayerTab.open();

        tab.pick(name, 2);
        // hasFileDescriptors is true if any extra holds a file descriptor, so the trim intent must
        // carry the recording without one.
        assertFalse(shadowOf(tab.activity).getNextStartedActivity().hasFileDescriptors());
    }

    @Test
    public void trimContinueAndRingtoneOpenTheirScreens() throws Exception {
        File a = PlayerTab.writeWav("a.wav", 1000, 2_000_000_000L);
        tab = PlayerTab.open();

        tab.pick("a", 2);
        Intent trim = shadowOf(tab.activity).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        // The path is sent twice, as a plain string and inside a Recording parcelable, and both
        // must match the file.
        assertEquals(a.getAbsolutePath(), trim.getStringExtra("file_path_string"));
        assertEquals(a.getAbsolutePath(), ((Recording) trim.getParcelableExtra("file_path")).getAbsolutePath());

        // Without the right to write system settings the explanation comes first, then the system screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        tab.pick("a", 5);
        // The explanation dialog must be confirmed before the system write-settings screen is
        // started for a result.
        tab.dialog("ringtone_permission_explanation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerTab.idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(tab.activity).getNextStartedActivityForResult().intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the op allowed, the same action sets the ringtone at once and shows
        // ringtone_succedd.
        tab.pick("a", 5);
        assertEquals(tab.activity.getString(R.string.ringtone_succedd), ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(tab.app(), RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI is opened both as a row and as a stream: the row must be
        // flagged is_ringtone with a WAV mime type, and the stream must equal the recording's
        // bytes.
        try (Cursor row = tab.app().getContentResolver().query(ringtone, null, null, null, null);
             InputStream in = tab.app().getContentResolver().openInputStream(ringtone)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("is_ringtone")));
            assertEquals("audio/x-wav", row.getString(row.getColumnIndexOrThrow("mime_type")));
            assertArrayEquals(Files.readAllBytes(a.toPath()), in.readAllBytes());
        }

        tab.pick("a", 4);
        assertTrue(tab.continueRecording(tab.dialog("append_dialog"), a) > 8000); // half a second of 8 kHz 16-bit mono
        // After continuing, the pager is back on its first item.
        assertEquals(0, ((ViewPager) tab.activity.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
