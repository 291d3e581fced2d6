/*
 * Tests the player list's multi-select mode by sending finger touches to the list. longPress holds
 * a touch past the long-press timeout to start the mode, and tap adds a row while the mode is
 * shown. Menu items run on the menu found in the context bar of the decor view. Each test writes
 * its WAV files before opening the tab. The first test covers select all, share, and deleting two
 * files; the second test covers each action for a single recording.
 */
package app.velretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import audiorec.com.gui.playback.trim.TrimActivity;

/** J15: the multi-select action mode of the player list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN)
public class SelectionActionModeTest {

    private PlayerTab tab;

    /**
     * Builds a one-finger event at the row's centre; the row's left and top are relative to the
     * list, so the list dispatches the event as its own.
     */
    private void touch(View row, int action, long down) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        // down is the gesture's start time; reusing it for ACTION_UP makes both events one
        // gesture.
        tab.list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void longPress(String name) {
        View row = tab.row(name);
        long down = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, down);
        // Keeps the finger down past the long-press timeout, with a 100 ms margin, so the long
        // press fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(row, MotionEvent.ACTION_UP, down);
        PlayerTab.idle();
    }

    private void tap(String name) {
        View row = tab.row(name);
        long down = SystemClock.uptimeMillis();
        touch(row, MotionEvent.ACTION_DOWN, down);
        touch(row, MotionEvent.ACTION_UP, down);
        // Waits past the double-tap timeout after the up, so a tap held back for a possible second
        // tap is confirmed before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** The action mode's menu, as shown in the context bar over the toolbar; null when no mode is shown. */
    private Menu modeMenu() {
        return find(tab.activity.getWindow().getDecorView(), false);
    }

    private static Menu find(View view, boolean inContextBar) {
        // Once an ActionBarContextView is met, every view below it counts as inside the bar; an
        // ActionMenuView outside it, such as the toolbar's, is passed over.
        boolean context = inContextBar || view.getClass().getSimpleName().equals("ActionBarContextView");
        // Depth-first: the first shown menu view inside the bar is returned.
        if (context && view instanceof ActionMenuView && view.isShown()) return ((ActionMenuView) view).getMenu();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = find(((ViewGroup) view).getChildAt(i), context);
                if (menu != null) return menu;
            }
        }
        return null;
    }

    private void action(int id) {
        // Needs the mode to be shown, because modeMenu() is null otherwise.
        modeMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the context bar's exit animation
    }

    private DialogFragment dialog(String tag) {
        Fragment shown = tab.activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Unlike PlayerTab.dialog, this looks only in the activity's manager and the fragment's
        // child manager.
        if (shown == null) shown = tab.fragment.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, shown);
        return (DialogFragment) shown;
    }

    @Test
    public void selectAllShareThenDeleteTwo() throws Exception {
        File a = PlayerTab.writeWav("a.wav", 1000, 3_000_000_000L);
        File b = PlayerTab.writeWav("b.wav", 1000, 2_000_000_000L);
        PlayerTab.writeWav("c.wav", 1000, 1_000_000_000L);
        tab = PlayerTab.open();

        longPress("a");
        assertTrue(tab.row("a").isActivated());
        // Rename is visible with one recording selected and hidden after select all.
        assertTrue(modeMenu().findItem(R.id.item_rename_acb).isVisible());
        action(R.id.item_select_all_acb);
        assertTrue(tab.row("c").isActivated());
        assertFalse(modeMenu().findItem(R.id.item_rename_acb).isVisible());
        action(R.id.item_share_acb);
        // Share starts a chooser; its EXTRA_INTENT is the send intent, with one stream URI for
        // each selected file.
        Intent send = shadowOf(tab.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        // Sharing ends the mode, so the rows lose their activated state.
        assertFalse(tab.row("a").isActivated());

        longPress("a");
        tap("b"); // a tap adds to the selection while the mode is shown
        assertTrue(tab.row("b").isActivated());
        action(R.id.item_delete_acb);
        ((AlertDialog) dialog("delete_dialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerTab.idle();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals("c", tab.names());
    }

    @Test
    public void oneSelectedOffersRenameTrimContinueRingtoneAndClear() throws Exception {
        File a = PlayerTab.writeWav("a.wav", 1000, 3_000_000_000L);
        tab = PlayerTab.open();

        longPress("a");
        action(R.id.item_rename_acb);
        assertNotNull(dialog("rename_dialog"));
        assertFalse(tab.row("a").isActivated());

        longPress("a");
        action(R.id.item_trim_acb);
        assertEquals(TrimActivity.class.getName(),
                shadowOf(tab.activity).getNextStartedActivity().getComponent().getClassName());

        AppOpsManager appOps = (AppOpsManager) tab.app().getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is refused for the app's uid, so the ringtone action shows its
        // explanation dialog instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), tab.app().getPackageName(),
                AppOpsManager.MODE_ERRORED); // not allowed to modify system settings yet
        longPress("a");
        action(R.id.item_set_as_ringtone_acb);
        assertNotNull(dialog("ringtone_permission_explanation"));

        longPress("a");
        // Clearing the selection ends the mode and leaves the file in place.
        action(R.id.clear_selection_item);
        assertFalse(tab.row("a").isActivated());
        assertTrue(a.exists());

        longPress("a");
        assertTrue(modeMenu().findItem(R.id.item_continue_recording).isVisible());
        action(R.id.item_continue_recording);
        // More than 8000 bytes must be appended to a after about a second of recording.
        assertTrue(tab.continueRecording((AlertDialog) dialog("append_dialog").getDialog(), a) > 8000);
    }
}
