/*
 * Robolectric tests of the folder picker, ARFileExplorerActivity, opened from the main screen's
 * drawer or with a bare Intent. The helpers share the picker field that openPicker sets, so
 * openPicker must run first. Each helper acts on the picker's views or menu and then idles through
 * MainScreen.idle, so the next path() or listing read sees the result. The tests browse, create
 * folders and refuse unusable folders, and they check that a chosen folder comes back as
 * RESULT_PATH, is stored under dirs_key, and can set off a move of existing recordings.
 */
package filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.audioRec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainScreen;
import audiorec.com.gui.main.ShadowSdCardContext;
import audiorec.com.gui.recordings.fileExplorer.ARFileExplorerActivity;
import app.velretor.PlayerTab;
import preferences.AppPreferences;
import recordpath.PathProviderHolder;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPicker and read by every helper below.
     */
    private ARFileExplorerActivity picker;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The folder listing runs at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void openPicker(Intent intent) {
        // setup() creates, starts and resumes the activity; the idle then delivers the first
        // folder listing to the views.
        picker = Robolectric.buildActivity(ARFileExplorerActivity.class, intent).setup().get();
        MainScreen.idle();
    }

    private String path() {
        return ((TextView) picker.findViewById(R.id.current_folder_path_textview)).getText().toString();
    }

    private void click(int id) {
        picker.findViewById(id).performClick();
        MainScreen.idle();
    }

    /**
     * Scans the adapter for the first FileItem with exactly that name and clicks its row, passing
     * the index as both position and id.
     */
    private void openItem(String name) {
        ListView list = picker.findViewById(R.id.current_folder_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                MainScreen.idle();
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + path());
    }

    private void choose() {
        shadowOf(picker).clickMenuItem(R.id.select_menu_item);
        MainScreen.idle();
    }

    private FileExplorerFragment fragment() {
        // The picker's fragment; its child fragment manager holds the dialogs, which the tests
        // look up by tag.
        return (FileExplorerFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** J19: drawer folder item; browse in, up, new folder, default folder, SD card, choose. */
    @Config(shadows = ShadowSdCardContext.class)
    @Test
    public void drawerFolderPickerBrowsesCreatesAndChooses() {
        File sdCard = ShadowSdCardContext.sdCard();
        File recordings = PathProviderHolder.getInstance().getRecordingDir(app);
        // mkdirs returns true only when it made the folder, so Talks did not exist before.
        assertTrue(new File(recordings, "Talks").mkdirs());
        AudioRecActivity main = MainScreen.start();
        Intent intent = MainScreen.drawer(main, R.id.nav_recs_folder);
        assertEquals(ARFileExplorerActivity.class.getName(), intent.getComponent().getClassName());
        openPicker(intent);
        assertEquals(recordings.getAbsolutePath(), path());

        openItem("Talks");
        assertEquals(new File(recordings, "Talks").getAbsolutePath(), path());
        click(R.id.return_imageview);
        assertEquals(recordings.getAbsolutePath(), path());

        click(R.id.add_button);
        // The Add button opens the new-folder dialog under the tag new_folder_dialog; its rename
        // field takes the new name.
        DialogFragment newFolder = (DialogFragment) fragment().getChildFragmentManager().findFragmentByTag("new_folder_dialog");
        ((EditText) newFolder.getDialog().findViewById(R.id.rename_editText)).setText("Lectures");
        newFolder.getDialog().findViewById(R.id.positive_button).performClick();
        MainScreen.idle();
        assertTrue(new File(recordings, "Lectures").isDirectory());

        click(R.id.externalSDcardButton);
        // The SD card button lands somewhere under the shadowed card's path, not necessarily at
        // its root.
        assertTrue(path(), path().startsWith(sdCard.getAbsolutePath()));
        click(R.id.defaultAudiorecFolder);
        assertEquals(PathProviderHolder.getInstance().getBaseDirPath(app), path());

        // Lectures was made in the recordings folder, so finding it from the default folder takes
        // the two to be the same folder here.
        openItem("Lectures");
        choose();
        String chosen = new File(recordings, "Lectures").getAbsolutePath();
        // A choice ends the picker with RESULT_OK, returns the path as RESULT_PATH and also stores
        // it under dirs_key.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(chosen, shadowOf(picker).getResultIntent().getStringExtra("RESULT_PATH"));
        assertEquals(chosen, AppPreferences.getInstance().getString(app.getString(R.string.dirs_key), null));
    }

    /** The picker lists the folders to choose from, not the files beside them. */
    @Test
    public void pickerListsFoldersOnly() throws Exception {
        File recordings = PathProviderHolder.getInstance().getRecordingDir(app);
        assertTrue(new File(recordings, "Talks").mkdirs());
        // A plain file beside the folder, which the listing must leave out, leaving one item:
        // Talks.
        assertTrue(new File(recordings, "notes.txt").createNewFile());
        openPicker(new Intent());
        assertEquals(recordings.getAbsolutePath(), path());
        ListView list = picker.findViewById(R.id.current_folder_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Talks", ((FileItem) list.getAdapter().getItem(0)).getName());
    }

    /** The storage root and read-only folders are refused; nothing is saved and the picker stays. */
    @Test
    public void refusesStorageRootAndReadOnlyFolders() {
        File storage = new File("/storage");
        // made is true only when this test created /storage, so the finally block never removes a
        // folder it found.
        boolean made = !storage.exists() && storage.mkdir();
        try {
            openPicker(new Intent());
            // Up is pressed at most 30 times until the filesystem root shows, so a button that
            // stops climbing ends the loop rather than hanging the test.
            for (int i = 0; i < 30 && !path().equals("/"); i++) click(R.id.return_imageview);
            assertEquals("/", path());

            // Relies on the host's /proc being listed at the root and being refused as not
            // writable.
            openItem("proc");
            choose();
            assertEquals(app.getString(R.string.folder_read_only), ShadowToast.getTextOfLatestToast());

            if (storage.isDirectory()) { // the volumes' root of a device; made here when this user may
                click(R.id.return_imageview);
                openItem("storage");
                choose();
                assertEquals(app.getString(R.string.cannot_selected_root_folder), ShadowToast.getTextOfLatestToast());
            }
            assertFalse(picker.isFinishing());
            assertEquals(null, AppPreferences.getInstance().getString(app.getString(R.string.dirs_key), null));
        } finally {
            if (made) storage.delete();
        }
    }

    /**
     * J20: choosing another folder with recordings asks to move them; yes moves them there through WorkManager,
     * and the player lists what is left on disk in the recordings folder (on API 29+ the app's own).
     */
    @Config(qualifiers = PlayerTab.SCREEN)
    @Test
    public void movesRecordingsAfterFolderChange() throws Exception {
        File recordings = PathProviderHolder.getInstance().getRecordingDir(app);
        // Moved is a sibling of the recordings folder, reached below by going up once from it.
        File target = new File(recordings.getParentFile(), "Moved");
        assertTrue(target.mkdirs());
        // The larger last argument puts Recording2 first in the player's list, as the names check
        // shows.
        PlayerTab.writeWav("Recording1.wav", 200, 1_000_000_000L);
        PlayerTab.writeWav("Recording2.wav", 200, 2_000_000_000L);
        MainScreen.startWorkManager();
        PlayerTab player = PlayerTab.open();
        assertEquals("Recording2,Recording1", player.names());
        // The picker's steps below idle with MainScreen.idle: frames run at once again.
        ShadowChoreographer.setPaused(false);
        AudioRecActivity main = player.activity;
        Intent intent = MainScreen.drawer(main, R.id.nav_recs_folder);
        openPicker(intent);

        click(R.id.return_imageview);
        openItem("Moved");
        choose();
        // Choosing a new folder while recordings exist raises moving_files_dialog before any
        // result is set; its positive button answers yes.
        DialogFragment ask = (DialogFragment) fragment().getChildFragmentManager().findFragmentByTag("moving_files_dialog");
        assertNotNull(ask);
        ask.getDialog().findViewById(R.id.positive_button).performClick();
        MainScreen.idle();
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("MOVE_FILES", false));

        // The picker was built on its own, not launched by main, so its result is handed to main
        // here, and main then starts the move.
        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Waits on the last signs of the move, Recording2 copied at its full 3244 bytes and
        // Recording1 gone from the old folder; the other two facts are then checked directly.
        assertTrue(MainScreen.waitUntil(() -> new File(target, "Recording2.wav").length() == 3244
                && !new File(recordings, "Recording1.wav").exists()));
        assertEquals(3244, new File(target, "Recording1.wav").length());
        assertFalse(new File(recordings, "Recording2.wav").exists());
        assertEquals(PathProviderHolder.getInstance().getRecordingDir(app), recordings);
        assertTrue(MainScreen.waitUntil(() -> player.names().isEmpty()));
    }
}
