/*
 * Test driver that brings up TrimActivity under Robolectric, either through the player's row and
 * sheet or straight from an intent carrying the file, then drives its range bar, mark buttons,
 * name field and radio buttons the way a user would. Static helpers build input files: a
 * LAME-encoded tone MP3, a WAV whose samples count up, or any bytes written into PlayerTab's
 * recordings folder. A typical run is open, select, trim, then awaitTrim before reading the
 * output, because the trim runs on its own thread and posts back to the main thread. Every wait
 * polls with short sleeps while idling the main looper and gives up after a fixed number of
 * rounds, so a stalled step returns after a few seconds instead of hanging.
 */
package audiorec.com.gui.playback.trim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.audioRec.R;
import com.rallafen.LameWrapper;
import com.rallafen.LameWrapperBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import app.audio.files.AudioFileFactory;
import app.velretor.PlayerTab;

/** The trim screen as a user reaches it: the recording's row in the player, its sheet, "trim". */
public final class TrimScreen {
    /**
     * Null when the screen was opened from a file through open(File) rather than through the
     * player.
     */
    final PlayerTab tab;
    /**
     * The activity built first; after recreate() this still points at the old instance, not the
     * one the rotation made.
     */
    final TrimActivity activity;
    final PlayerRangeBar rangeBar;
    /**
     * Kept so recreate() can drive the activity's lifecycle through save, destroy and create.
     */
    private final ActivityController<TrimActivity> controller;

    private TrimScreen(PlayerTab tab, ActivityController<TrimActivity> controller) {
        this.tab = tab;
        this.controller = controller;
        this.activity = controller.get();
        this.rangeBar = activity.findViewById(R.id.range_bar);
    }

    /** Opens the player, taps the recording's row, picks "trim" in its sheet and starts the screen that asks for. */
    static TrimScreen open(String name) {
        PlayerTab tab = PlayerTab.open();
        tab.pick(name, 2);
        // Robolectric does not launch activities by itself; the intent the sheet fired is taken
        // from the shadow's queue and checked to name TrimActivity before it is built by hand.
        Intent started = shadowOf(tab.activity).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), started.getComponent().getClassName());
        return start(tab, started);
    }

    /** Starts the screen with what PlayerPresenter.openTrimmer hands it, for a file in the recordings folder. */
    static TrimScreen open(File file) {
        // Both extras are filled because the screen is handed the opened audio file and its
        // absolute path separately.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class)
                .putExtra("file_path", AudioFileFactory.open(file))
                .putExtra("file_path_string", file.getAbsolutePath());
        return start(null, intent);
    }

    private static TrimScreen start(PlayerTab tab, Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so views can be
        // found and clicked right away.
        TrimScreen screen = new TrimScreen(tab, Robolectric.buildActivity(TrimActivity.class, intent).setup());
        EditText fileName = screen.activity.findViewById(R.id.trimmedFileName_editText);
        // the next free name arrives from a background coroutine
        for (int i = 0; i < 250 && fileName.getText().length() == 0; i++) pause();
        return screen;
    }

    /** The screen as a rotation leaves it: saved, destroyed and made again; returns its trim dialog once shown. */
    DialogFragment recreate() {
        // The controller keeps driving the new instance, and the dialog is looked up there because
        // the one in the old activity was destroyed.
        TrimActivity again = controller.recreate().get();
        PlayerTab.idle();
        return (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("trim_dialog");
    }

    /** Moves the playhead to each second and presses "mark start", then "mark end". */
    void select(int startSecond, int endSecond) {
        // The bar's progress is read as seconds here, so setProgress(3) puts the playhead at the
        // third second before the mark is pressed.
        rangeBar.setProgress(startSecond);
        button(R.string.trim_mark_start).performClick();
        rangeBar.setProgress(endSecond);
        button(R.string.trim_mark_end).performClick();
    }

    /** Names the new file, picks keep or cut, presses the trim button; returns the trim dialog. */
    DialogFragment trim(String fileName, boolean cutOut) {
        ((EditText) activity.findViewById(R.id.trimmedFileName_editText)).setText(fileName);
        // Cutting out keeps what lies outside the marks, so cutOut selects the unselected-area
        // button and false selects the selected-area one.
        activity.findViewById(cutOut ? R.id.keepUnselectedArea_radioButton : R.id.keepSelectedArea_radioButton)
                .performClick();
        activity.findViewById(R.id.trim_button).performClick();
        // Idling runs the click's posted work so the dialog is attached before it is looked up by
        // tag.
        PlayerTab.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("trim_dialog");
    }

    /** Opens the screen for the file, selects the seconds, keeps or cuts them into a new file; returns its bytes. */
    static byte[] trimmed(File source, int startSecond, int endSecond, boolean cutOut) throws IOException {
        TrimScreen screen = open(source);
        screen.select(startSecond, endSecond);
        // For example 2, 5 and cutOut give "part 2-5 cut"; without cutOut it is "part 2-5".
        String name = "part " + startSecond + "-" + endSecond + (cutOut ? " cut" : "");
        screen.trim(name, cutOut);
        // Must come before the read, since the output file is written on the trim thread.
        awaitTrim();
        // Keeps the source's extension, dot included, so a ".wav" source is read back as "part
        // 2-5.wav"; the source name must contain a dot.
        String extension = source.getName().substring(source.getName().lastIndexOf('.'));
        return Files.readAllBytes(new File(PlayerTab.recordingsDir(), name + extension).toPath());
    }

    /** Waits (bounded) for the trim thread to end, then runs what it posted to the main thread. */
    static void awaitTrim() {
        // Bounded to 500 rounds of about 20 ms, roughly 10 s, then the main looper is idled so
        // results the thread posted are handled.
        for (int i = 0; i < 500 && trimThreadAlive(); i++) pause();
        PlayerTab.idle();
    }

    private static boolean trimThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Trim threads are recognised by their class, a nested or anonymous Thread subclass of
            // app.trim.TrimManager, since no handle to them is kept.
            if (t.isAlive() && t.getClass().getName().startsWith("app.trim.TrimManager$")) return true;
        }
        return false;
    }

    static TextView dialogText(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    View button(int textRes) {
        // Buttons are located by visible text rather than id, searching the whole window from the
        // decor view down.
        View found = find(activity.getWindow().getDecorView(), activity.getString(textRes));
        if (found == null) throw new AssertionError("no button " + activity.getString(textRes));
        return found;
    }

    private static View find(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text still matches the
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first over the children; the first view whose text matches wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pause() {
        PlayerTab.idle();
        try {
            // The sleep gives background threads time to progress between looper idles; an
            // interrupt is turned into a test failure.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A real MP3 (LAME through the app's JNI wrapper): a 440 Hz tone, 44.1 kHz mono, 64 kbps CBR. */
    public static byte[] mp3(int millis) {
        // Sample rate in and out are equal, so LAME does no resampling and every PCM sample maps
        // straight into the encoder.
        LameWrapper lame = new LameWrapperBuilder().setInSampleRate(44100).setChannels(1).setOutSampleRate(44100)
                .setOutBitrate(64).build();
        // Samples at 44.1 kHz for the given length: 500 ms gives 22050 samples and 44100 bytes of
        // 16-bit PCM.
        int samples = 44100 * millis / 1000;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Peak 8000 out of 32767; each value is stored little-endian, low byte first, then the
            // high byte from the shift.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // Sized from the sample count with a fixed margin, the bound LAME uses for its output
        // buffer; the same buffer is reused for flush after its first contents are copied out.
        byte[] out = new byte[(int) (1.25 * samples + 7200)];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(out, 0, lame.encode(pcm, samples, out));
        // Flushing writes the encoder's buffered last frames, without which the tail of the tone
        // would be missing.
        mp3.write(out, 0, lame.flush(out));
        return mp3.toByteArray();
    }

    /** PlayerTab's WAV (8 kHz mono, 16 bit) with each sample holding its index, so no two data ranges read alike. */
    static File countingWav(String name, int millis) throws IOException {
        byte[] wav = Files.readAllBytes(PlayerTab.writeWav(name, millis, 1_000_000_000L).toPath());
        // Bytes from 44 on, past the canonical WAV header, are overwritten so each 16-bit word
        // equals its byte offset divided by two: at offset 1000 the low byte is 500 & 0xff and
        // offset 1001 gets 1001/512 = 1, together 500.
        for (int i = 44; i < wav.length; i++) wav[i] = (byte) (i % 2 == 0 ? i / 2 : i / 512);
        return write(name, wav);
    }

    public static File write(String name, byte[] bytes) throws IOException {
        File file = new File(PlayerTab.recordingsDir(), name);
        // Creates the recordings folder when it is missing, so a test can write the first file
        // into a fresh folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
