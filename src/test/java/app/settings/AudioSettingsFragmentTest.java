/*
 * Drives the recorder options sheet as a user would. The toolbar item opens it as a fragment
 * tagged recorder_bottom_sheet, its views change the saved preferences, and a real short recording
 * made afterwards shows that the change took effect. RecorderTestSupport owns the started
 * activity, the clicks and the recordings folder, and tearDown ends it after each test. Each test
 * changes something, dismisses the sheet and idles the main looper before recording, so the
 * settings are written before the recorder reads them.
 */
package app.settings;

import static audiorec.com.gui.recorder.RecorderTestSupport.idle;
import static audiorec.com.gui.recorder.RecorderTestSupport.recordFor;
import static audiorec.com.gui.recorder.RecorderTestSupport.recordings;
import static audiorec.com.gui.recorder.RecorderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.audioRec.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.recorder.RecorderManager;
import audiorec.com.gui.recorder.RecorderTestSupport;
import preferences.AppPreferences;

/** J8: the recorder options sheet (toolbar item on the recorder tab) and its gain dialog. */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsFragmentTest {

    private final RecorderTestSupport app = new RecorderTestSupport();

    @After
    public void tearDown() {
        app.finish();
    }

    /**
     * Clicks the toolbar item, lets the main looper run the fragment transaction, then looks the
     * sheet up by its tag; the cast fails if the item opens anything else.
     */
    private AudioSettingsFragment openSheet(AudioRecActivity activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.recorder_options_menu_item));
        idle();
        return (AudioSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("recorder_bottom_sheet");
    }

    /**
     * The mic button toggles: the first click starts about one second of recording and the second
     * stops it.
     */
    private File recordAndStop() {
        app.click(R.id.mic_button);
        recordFor(1000);
        app.click(R.id.mic_button);
        RecorderManager manager = RecorderManager.getInstance();
        // the stopped panel shows once the file is finished
        waitFor(() -> !manager.isRecording()
                && app.view(R.id.recording_stopped_container).getVisibility() == android.view.View.VISIBLE, 5000);
        // Exactly one file is expected, because each test starts with no recordings.
        assertEquals(1, recordings().length);
        return recordings()[0];
    }

    @Test
    public void formatChosenInSheetIsTheNextRecordingsFormat() {
        AudioRecActivity activity = app.start("PCM");
        AudioSettingsFragment sheet = openSheet(activity);
        Spinner format = sheet.getContentView().findViewById(R.id.audioFormat_spinner);
        // Position 1 of the format spinner is the entry saved as MP3 under encoding_key.
        format.setSelection(1);
        idle();
        assertEquals("MP3", AppPreferences.getInstance().getString("encoding_key", ""));
        sheet.dismiss();
        idle();
        // The file extension shows which encoder the next recording used.
        assertTrue(recordAndStop().getName().endsWith(".mp3"));
    }

    @Test
    public void stereoComesBackAfterAmrEvenWhenTheSheetWasReopenedOnAmr() {
        AudioRecActivity activity = app.start("PCM");
        AudioSettingsFragment sheet = openSheet(activity);
        ((android.widget.Switch) sheet.getContentView().findViewById(R.id.stereo_switch)).setChecked(true);
        ((Spinner) sheet.getContentView().findViewById(R.id.audioFormat_spinner)).setSelection(3);
        idle();
        sheet.dismiss();
        idle();
        // Reopening the sheet while AMR is the saved format is the case under test; the sheet is
        // rebuilt from the saved preferences.
        sheet = openSheet(activity);
        ((Spinner) sheet.getContentView().findViewById(R.id.audioFormat_spinner)).setSelection(0);
        idle();
        // After switching back to format 0, the saved channel value must read 12 again, the stereo
        // setting the test expects to come back.
        assertEquals("12", AppPreferences.getInstance().getString(activity.getString(R.string.channel_config_key), ""));
    }

    @Test
    public void gainDialogFromSheetRaisesTheRecordedLevel() throws Exception {
        AudioRecActivity activity = app.start("PCM");
        AudioSettingsFragment sheet = openSheet(activity);
        assertTrue(sheet.getContentView().findViewById(R.id.gain_layout).performClick());
        idle();
        DialogFragment gain = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gain_dialog");
        AlertDialog dialog = (AlertDialog) gain.getDialog();
        // +6 dB: from -10 dB in steps of 0.5
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(32);
        // The positive button stores the gain before the sheet is dismissed and the recording
        // starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sheet.dismiss();
        idle();
        // A gain of +6 dB multiplies amplitude by 10^(6/20), about 1.995, so the tone in the 44.1
        // kHz mono WAV should reach nearly twice TONE_AMPLITUDE.
        RecorderTestSupport.checkWav(recordAndStop(), 44100, 1, (int) (RecorderTestSupport.TONE_AMPLITUDE * Math.pow(10, 6 / 20.0)));
    }
}
