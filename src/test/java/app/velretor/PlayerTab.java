/*
 * Drives the app's player tab for tests under Robolectric. writeWav puts tone WAV files in the
 * recordings folder and gives their length to the shadow media player. open() loads the store,
 * binds the services and builds the activity, and the constructor clicks the player tab and pauses
 * frames. After that, every query (names, row) first lays out the list again and idles 20 ms of
 * main-looper time, so tests read rows that are attached and current. pick, dialog and rename
 * chain through a row's overflow sheet and the fragment managers.
 */
package app.velretor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.audioRec.R;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.audio.files.RecordingsStore;
import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.playback.ui.fragment.PlayerFragment;
import audiorec.com.gui.recorder.RecorderTestSupport;
import recordpath.PathProviderHolder;

/** The player tab as a user reaches it: WAV recordings on disk, the app started, the player tab tapped. */
public final class PlayerTab {
    /** A tall phone screen, so that the list shows all the rows a test writes. */
    public static final String SCREEN = "w400dp-h1600dp";

    /**
     * Public so tests can reach the activity's lifecycle, views and list directly; all four are
     * set once in the constructor.
     */
    public final ActivityController<AudioRecActivity> controller;
    public final AudioRecActivity activity;
    public final PlayerFragment fragment;
    public final RecyclerView list;

    private PlayerTab(ActivityController<AudioRecActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab index 1 is the player tab, clicked through its view as a finger would; idle() lets
        // the fragment come up before it is fetched below.
        tabs.getTabAt(1).view.performClick();
        idle();
        fragment = activity.getPlayerFragment();
        list = fragment.requireView().findViewById(R.id.recyclerView);
        // From here frames wait for the test's clock (the seek bar's animation would run the clock to the end of
        // a playing recording otherwise), and idle() lets one frame pass.
        ShadowChoreographer.setPaused(true);
        // A first layout with frames paused, so the list holds its rows before any test reads
        // them.
        layout();
    }

    /** Starts the app (services bound as the system would) and opens the player tab. */
    public static PlayerTab open() {
        // The store is loaded before the activity exists, so the list sees the files the test
        // already wrote; bindServices() registers the binders before setup() runs the activity to
        // resumed.
        RecordingsStore.getInstance().load(RuntimeEnvironment.getApplication());
        AppHost.bindServices();
        PlayerTab tab = new PlayerTab(Robolectric.buildActivity(AudioRecActivity.class).setup());
        return tab;
    }

    public static File recordingsDir() {
        return PathProviderHolder.getInstance().getRecordingDir(RuntimeEnvironment.getApplication());
    }

    /** Writes a 16-bit mono 8 kHz PCM WAV of the given length (a 440 Hz tone) and tells the media player its length. */
    public static File writeWav(String name, int millis, long lastModified) throws IOException {
        return writeWav(recordingsDir(), name, millis, lastModified);
    }

    public static File writeWav(File dir, String name, int millis, long lastModified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        // Example: 1000 ms gives 8000 samples, a 16000-byte data chunk and a 16044-byte buffer
        // with the 44-byte header.
        int samples = 8000 * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data,
        // 16036 for one second.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // fmt chunk: size 16, format 1 (PCM), one channel, 8000 Hz, 16000 bytes per second (8000 ×
        // 2), block align 2, 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        // An amplitude of 8000 keeps the tone well inside the 16-bit range of ±32767.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        // Set after the write, which would otherwise give the file the current time; tests pass
        // distinct times.
        file.setLastModified(lastModified);
        // The shadow player does not read the file, so its duration is registered here under the
        // absolute path, and playback must open the file by that same path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    public static void idle() {
        // Advances the main looper's clock by 20 ms and runs whatever falls due; with frames
        // paused that lets about one frame pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public void layout() {
        // A fresh layout, so rows that were just bound or changed are children of the list before
        // they are read.
        list.requestLayout();
        idle();
    }

    /** The file names shown in the list's recording rows, top to bottom. */
    public String names() {
        layout();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.fileNameTextView);
            // Only children with a file name view count; a list with no such rows gives the empty
            // string.
            if (name != null) names.append(names.length() == 0 ? "" : ",").append(name.getText());
        }
        return names.toString();
    }

    /** The recording row showing that name. */
    public View row(String name) {
        layout();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.fileNameTextView);
            // Matches the whole shown text (the tests look up a.wav as "a"); the first matching
            // row wins.
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        // Rows off screen are not children of the list, hence the hint about the tall-screen
        // qualifier.
        throw new AssertionError("no row " + name + " in " + names()+ " (the tests run on a tall screen: @Config(qualifiers = PlayerTab.SCREEN))");
    }

    /**
     * Presses OK on the continue dialog with the microphone allowed and hearing a tone, records about a second,
     * stops with the recorder tab's mic button and returns by how many bytes the file grew.
     */
    public long continueRecording(AlertDialog dialog, File file) {
        // Permission and tone source are set before OK is pressed, so recording starts at once
        // with sound to write.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecorderTestSupport.feedTone();
        // Length before appending, so the result is the growth and not the file size.
        long before = file.length();
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            RecorderTestSupport.recordFor(1000);
            activity.findViewById(R.id.mic_button).performClick();
            // Polls for up to 5000 ms, idling each round, until the stopped view is visible.
            RecorderTestSupport.waitFor(() -> {
                idle(); // lets a frame pass
                return activity.findViewById(R.id.recording_stopped_container).isShown();
            }, 5000);
            return file.length() - before;
        } finally {
            // In finally, so the recorder support's finish runs whether the recording worked or an
            // assertion threw.
            new RecorderTestSupport().finish();
        }
    }

    /** Opens the row's actions sheet with its overflow button and picks the action at that row of the sheet. */
    public void pick(String name, int action) {
        row(name).findViewById(R.id.overflowButton).performClick();
        idle();
        // The sheet must be shown by now; it is found by tag in the player fragment's parent
        // manager.
        DialogFragment sheet = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("action_bottom_sheet");
        ListView rows = sheet.requireView().findViewById(R.id.listView);
        // Builds the item's view from the adapter and clicks it, with action as both position and
        // id, as a tap on that row of the sheet would.
        rows.performItemClick(rows.getAdapter().getView(action, null, rows), action, action);
        idle();
    }

    /** The dialog shown under that tag, by the activity, the player fragment's manager or the fragment itself. */
    public AlertDialog dialog(String tag) {
        // Searched in this order, and the first manager that holds the tag wins; if none does, the
        // assertion fails with the tag as its message.
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (shown == null) shown = fragment.getParentFragmentManager().findFragmentByTag(tag);
        if (shown == null) shown = fragment.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, shown);
        return (AlertDialog) ((DialogFragment) shown).getDialog();
    }

    public void rename(String name, String newName) {
        // Item 1 of the actions sheet opens the dialog found below under rename_dialog.
        pick(name, 1);
        AlertDialog rename = dialog("rename_dialog");
        ((EditText) rename.findViewById(R.id.rename_editText)).setText(newName);
        rename.findViewById(R.id.positive_button).performClick();
        idle();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
