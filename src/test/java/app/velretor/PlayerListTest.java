/*
 * Tests the recordings list in the player tab. PlayerTab writes WAV files with set durations and
 * modification times, opens the tab and reads back row names in display order. The cases cover the
 * default newest-first order, the empty and permission-refused states and where their buttons
 * lead, the grid on wide screens, toolbar search and the sort sheet, and Recording's comparison
 * contract. The last case checks that WAVs with a chunk before their data are listed, and that
 * zero size fields are written in place without touching other bytes.
 */
package app.velretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.audio.files.RecordingsStore;
import app.recording3.Recording;
import audiorec.com.gui.playback.trim.TrimScreen;
import preferences.AppPreferences;

/** J11 the recordings list and its states, J13 search and the sort sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN)
public class PlayerListTest {

    @Test
    public void listShowsRecordingsOnDiskNewestFirst() throws Exception {
        // The last values order the files beta, gamma, alpha from newest to oldest, the list's
        // default order.
        PlayerTab.writeWav("alpha.wav", 3000, 1_000_000_000L);
        PlayerTab.writeWav("beta.wav", 1000, 3_000_000_000L);
        PlayerTab.writeWav("gamma.wav", 2000, 2_000_000_000L);
        PlayerTab tab = PlayerTab.open();

        assertEquals("beta,gamma,alpha", tab.names());
        // The header shows the folder the list was read from.
        assertEquals(PlayerTab.recordingsDir().getAbsolutePath(),
                ((TextView) tab.fragment.requireView().findViewById(R.id.recordingsFolderText2)).getText().toString());
        TextView duration = tab.row("alpha").findViewById(R.id.durationTextView);
        // 3000 ms is shown as hours, minutes and seconds.
        assertEquals("00:00:03", duration.getText().toString());
        assertEquals(View.GONE, tab.fragment.requireView().findViewById(R.id.noDataTitleTextView).getVisibility());
        // The player controls show only when there is something to play.
        assertTrue(tab.fragment.requireView().findViewById(R.id.playerControls).isShown());
    }

    @Test
    public void emptyFolderShowsNoRecordingsState() {
        PlayerTab tab = PlayerTab.open();

        View root = tab.fragment.requireView();
        TextView title = root.findViewById(R.id.noDataTitleTextView);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(tab.activity.getString(R.string.no_recordings), title.getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.recordActionButton).getVisibility());
        assertFalse(root.findViewById(R.id.playerControls).isShown());

        root.findViewById(R.id.velreTorActionButton).performClick(); // import
        // The import button starts a chooser for a result, with the GET_CONTENT intent wrapped in
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(tab.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        root.findViewById(R.id.recordActionButton).performClick();
        // The record button switches the pager to page 0.
        assertEquals(0, ((ViewPager) tab.activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void refusedStoragePermissionOffersAppSettings() {
        PlayerTab tab = PlayerTab.open();

        // The system's answer to the player's storage request (code 4): refused for good.
        tab.fragment.onRequestPermissionsResult(4, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {-1});
        // -1 is PackageManager.PERMISSION_DENIED; after the refusal the empty state offers a
        // settings button and the rationale text.
        View settings = tab.fragment.requireView().findViewById(R.id.openSettingsActionButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(tab.activity.getString(R.string.read_external_storage_permission_rationale),
                ((TextView) tab.fragment.requireView().findViewById(R.id.noDataDescriptionTextView)).getText().toString());
        settings.performClick();
        Intent started = shadowOf(tab.activity).getNextStartedActivity();
        // The button opens the application details screen of the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    }

    @Test
    @Config(qualifiers = "w600dp-h1600dp")
    public void tabletListIsAGrid() throws Exception {
        PlayerTab.writeWav("one.wav", 1000, 1_000_000_000L);
        PlayerTab tab = PlayerTab.open();

        // The w600dp qualifier makes the tab lay its rows out with a grid layout manager.
        assertTrue(tab.list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("one", tab.names());
    }

    @Test
    public void searchFiltersAndSortSheetReorders() throws Exception {
        PlayerTab.writeWav("Meeting.wav", 1000, 3_000_000_000L);
        PlayerTab.writeWav("lecture.wav", 500, 2_000_000_000L);
        PlayerTab.writeWav("memo.wav", 2000, 1_000_000_000L);
        PlayerTab tab = PlayerTab.open();
        Menu menu = tab.activity.toolbar.getMenu();

        menu.findItem(R.id.search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // "ME" matches Meeting and memo but not lecture, so matching ignores case; the two matches
        // keep newest-first order.
        search.setQuery("ME", false);
        assertEquals("Meeting,memo", tab.names());
        menu.findItem(R.id.search).collapseActionView();
        // Collapsing the search clears the filter.
        assertEquals("Meeting,lecture,memo", tab.names());

        menu.performIdentifierAction(R.id.player_sort_menu_item, 0);
        PlayerTab.idle();
        DialogFragment sheet = (DialogFragment) tab.fragment.getParentFragmentManager()
                .findFragmentByTag("selection_bottom_sheet");
        ListView rows = sheet.requireView().findViewById(R.id.listView);
        // Row 2 is checked when nothing is saved, matching the default 2 read back below.
        assertEquals(2, rows.getCheckedItemPosition());
        // Row 5 is saved as 6, so the stored value is not the row position.
        rows.performItemClick(rows.getChildAt(5), 5, 5); // Size (smallest first)
        PlayerTab.idle();
        // The order follows the durations of 500, 1000 and 2000 ms.
        assertEquals("lecture,Meeting,memo", tab.names());
        assertEquals(6, AppPreferences.getInstance().getInt("player_fragment_sort_by_key", 2));
    }

    /** Recordings that tie under the sort (names differing in case only, same date) keep the comparison contract. */
    @Test
    public void recordingsThatTieCompareConsistently() throws Exception {
        PlayerTab.writeWav("Take.wav", 1000, 1_000_000_000L);
        PlayerTab.writeWav("take.wav", 1000, 1_000_000_000L);
        // Loads the store directly, without the tab, to compare the two entries.
        RecordingsStore.getInstance().load(RuntimeEnvironment.getApplication());
        List<Recording> all = RecordingsStore.getInstance().getRecordings();

        assertEquals(0, all.get(0).compareTo(all.get(0)));
        // Swapping the operands must flip the sign; a sort given a comparator that breaks this can
        // throw on its general contract.
        assertEquals(-Integer.signum(all.get(0).compareTo(all.get(1))), Integer.signum(all.get(1).compareTo(all.get(0))));
    }

    @Test
    public void wavWithChunkBeforeItsDataIsListedUnchangedOrGetsItsSizesWhereTheyAre() throws Exception {
        byte[] valid = wavWithListChunk(true);
        java.io.File listed = TrimScreen.write("listed.wav", valid);
        // Different modification times fix the listed order: listed newer, unfinished older.
        listed.setLastModified(2_000_000_000L);
        java.io.File unfinished = TrimScreen.write("unfinished.wav", wavWithListChunk(false));
        unfinished.setLastModified(1_000_000_000L);
        PlayerTab tab = PlayerTab.open();

        assertEquals("listed,unfinished", tab.names());
        // Both files must end byte for byte equal to the valid one, so only the unfinished file's
        // two size fields, at bytes 4 and 52, were written.
        assertArrayEquals(valid, java.nio.file.Files.readAllBytes(listed.toPath()));
        assertArrayEquals(valid, java.nio.file.Files.readAllBytes(unfinished.toPath()));
    }

    /** A 16-bit mono 8 kHz WAV with a LIST chunk between "fmt " and "data"; sizes 0 unless finished. */
    private static byte[] wavWithListChunk(boolean finished) {
        int data = 8000;
        // 56 header bytes: 12 for RIFF and WAVE, 24 for the fmt chunk, 12 for the LIST chunk with
        // its INFO tag, and 8 for the data chunk header.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(56 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: 56 + 8000 - 8 = 48 + 8000.
        b.put("RIFF".getBytes()).putInt(finished ? 48 + data : 0).put("WAVE".getBytes());
        // A byte rate of 16000 = 8000 × 2 and a block align of 2 follow from one channel of 16-bit
        // samples.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("data".getBytes()).putInt(finished ? data : 0);
        // 8000 bytes are 4000 samples, half a second of a 440 Hz sine at amplitude 8000.
        for (int i = 0; i < data / 2; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }
}
