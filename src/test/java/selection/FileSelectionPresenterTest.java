/*
 * A Robolectric test of the export flow: the recordings picker, FileSelectionActivity, is opened
 * from the main screen's drawer, filtered by search and sorted, and the main screen shares the
 * recordings selected in it. The helpers walk view trees to reach widgets that the test does not
 * look up by id. touch feeds raw touch events to the RecyclerView, so the selection tracker sees
 * real long presses and taps.
 */
package selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import app.audio.files.RecordingsStore;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainScreen;
import audiorec.com.gui.recordings.fileSelection.FileSelectionActivity;
import recordpath.PathProviderHolder;

@RunWith(RobolectricTestRunner.class)
public class FileSelectionPresenterTest {

    /**
     * Depth-first, parent before children: returns the first view of the type whose text equals
     * text, or the first such view when text is null; a text match requires a TextView.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || (root instanceof TextView
                && text.contentEquals(((TextView) root).getText())))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects every view of the type, the root included, in the same depth-first order.
     */
    private static <T extends View> java.util.List<T> findAll(View root, Class<T> type) {
        java.util.List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    private static void touch(RecyclerView list, int position, boolean longPress) {
        // position indexes the laid-out child rows, not adapter items, so the row must be on
        // screen.
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the main looper for 1000 ms lets the long-press timeout fire between down and
        // up; 50 ms stays a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** J21: drawer export; search, select two with long-press and tap, done; the main screen shares them. */
    @Test
    public void exportSharesTheSelectedRecordings() throws Exception {
        File dir = PathProviderHolder.getInstance().getRecordingDir(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"Interview.wav", "Lecture.wav", "Memo.wav"}) MainScreen.wav(new File(dir, name), 1000);
        RecordingsStore.getInstance().load(RuntimeEnvironment.getApplication());
        AudioRecActivity main = MainScreen.start();
        Intent intent = MainScreen.drawer(main, R.id.export_recordings);
        assertEquals(FileSelectionActivity.class.getName(), intent.getComponent().getClassName());

        FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class, intent).setup().get();
        MainScreen.idle();
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        SearchView search = find(picker.getWindow().getDecorView(), SearchView.class, null);
        // Of Interview, Lecture and Memo only Lecture contains "ture", so one item is left.
        search.setQuery("ture", false);
        MainScreen.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The query is cleared so that all three rows are laid out again before the touches.
        search.setQuery("", false);
        MainScreen.idle();

        // A long press on the first row starts the selection, then a tap on the second row adds
        // it.
        touch(list, 0, true);
        touch(list, 1, false);
        ActionMenuView modeMenu = null;
        // Several ActionMenuViews exist; the selection mode's is the one whose menu has the sort
        // item, and the last such one wins.
        for (ActionMenuView menuView : findAll(picker.getWindow().getDecorView(), ActionMenuView.class)) {
            if (menuView.getMenu().findItem(R.id.sort) != null) modeMenu = menuView;
        }
        modeMenu.getMenu().performIdentifierAction(R.id.sort, 0);
        MainScreen.idle();
        DialogFragment sheet = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("selection_bottom_sheet");
        ListView sorts = find(sheet.getDialog().getWindow().getDecorView(), ListView.class, null);
        // Picks the sheet's second sort entry, after which Memo heads the list.
        sorts.performItemClick(sorts.getAdapter().getView(1, null, sorts), 1, 1);
        MainScreen.idle();
        assertEquals("Memo", ((RecordingAdapter) list.getAdapter()).getItem(0).getNameWithoutExtension());
        // Done is found by its label text.
        TextView doneButton = find(picker.getWindow().getDecorView(), TextView.class,
                picker.getString(R.string.selection_done));
        assertNotNull(doneButton);
        doneButton.performClick();
        MainScreen.idle();
        assertTrue(picker.isFinishing());
        ArrayList<CharSequence> keys = shadowOf(picker).getResultIntent().getCharSequenceArrayListExtra("selected_keys");
        assertEquals(2, keys.size());

        // The picker was not launched by main, so its result is handed over here; main answers
        // with a chooser wrapping ACTION_SEND_MULTIPLE.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        MainScreen.idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
    }
}
