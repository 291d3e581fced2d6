/*
 * Trims recordings on the trim screen reached from the player and checks the output bytes, the
 * dialogs and the player's list. WAV output is compared, by its data bytes, with whole seconds of
 * the source at 16000 bytes per second after the 44-byte header. MP4 and MP3 output is compared
 * with joined subranges of the frame lists that FramesExtractor serves. Both keeping and cutting a
 * range are checked. The dialog tests cover overwrite, recreation, cancel and failure, and a
 * released player is checked directly.
 */
package audiorec.com.gui.playback.trim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.files.RecordingsStore;
import app.velretor.PlayerTab;

/**
 * J17 the trim screen, reached from a recording's row sheet in the player, for each source format. MP4 and MP3 are
 * read through FramesExtractor, the demuxer that Robolectric lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN)
public class TrimActivityTest {

    @Test
    public void wavKeepsTheSelectedRangeAndThePlayerListsIt() throws Exception {
        // The source bytes are read before opening, so the output can be compared with exact
        // seconds of the source.
        byte[] source = Files.readAllBytes(TrimScreen.countingWav("talk.wav", 10000).toPath());
        TrimScreen screen = TrimScreen.open("talk");
        // on opening the labels span the whole recording
        assertEquals("00:00:00 00:00:10", ((TextView) screen.activity.findViewById(R.id.start_textView)).getText() + " "
                + ((TextView) screen.activity.findViewById(R.id.end_textView)).getText());
        // Selecting 2 to 5 s gives a 3 s selection, which the status line must report.
        screen.select(2, 5);
        assertEquals(screen.activity.getString(R.string.valid_selection, app.audio.TimeFormatter.formatDuration(3000)),
                ((TextView) screen.activity.findViewById(R.id.status_textView)).getText().toString());

        DialogFragment dialog = screen.trim("talk part", false);
        TrimScreen.awaitTrim();

        File out = new File(PlayerTab.recordingsDir(), "talk part.wav");
        // 2 to 5 s is bytes 44 + 32000 up to 44 + 80000 of the source.
        assertArrayEquals(seconds(source, 2, 5), data(Files.readAllBytes(out.toPath())));
        try (RandomAccessFile wav = new RandomAccessFile(out, "r")) {
            wav.seek(40);
            // Byte 40 holds the data size. It is little-endian in the file, while RandomAccessFile
            // reads big-endian, hence reverseBytes; the expected value is 3 s × 16000 = 48000.
            assertEquals(3 * 16000, Integer.reverseBytes(wav.readInt()));
        }
        assertEquals(screen.activity.getString(R.string.trim_succesful),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());
        // The negative button of the finished dialog closes the screen; the new file must then be
        // in RecordingsStore and in the player's list.
        TrimScreen.dialogText(dialog, R.id.negative_button).performClick();
        assertTrue(screen.activity.isFinishing());
        assertNotNull(RecordingsStore.getInstance().getRecording(out.getAbsolutePath()));
        assertTrue(screen.tab.names(), screen.tab.names().contains("talk part"));
    }

    @Test
    public void wavCutRemovesExactlyTheSelectedRange() throws Exception {
        File source = TrimScreen.countingWav("talk.wav", 10000);
        byte[] wav = Files.readAllBytes(source.toPath());

        // With the last argument true the range is cut out: removing 0–3 s keeps 3–10 s, and
        // removing 5–9 s keeps 0–5 s followed by 9–10 s.
        assertArrayEquals(seconds(wav, 3, 10), data(TrimScreen.trimmed(source, 0, 3, true)));
        assertArrayEquals(join(Arrays.asList(seconds(wav, 0, 5), seconds(wav, 9, 10))),
                data(TrimScreen.trimmed(source, 5, 9, true)));

        // a recording that is not a whole number of seconds keeps its last part of a second
        File odd = TrimScreen.countingWav("odd.wav", 7500);
        byte[] oddWav = Files.readAllBytes(odd.toPath());
        // Cutting 2–4 s from 7500 ms keeps 0–2 s and every byte from 44 + 4 × 16000 to the end,
        // 3.5 s including the half second.
        assertArrayEquals(join(Arrays.asList(seconds(oddWav, 0, 2), Arrays.copyOfRange(oddWav, 44 + 4 * 16000, oddWav.length))),
                data(TrimScreen.trimmed(odd, 2, 4, true)));
    }

    @Test
    @Config(shadows = FramesExtractor.class)
    public void mp4KeepsOrCutsExactlyTheSelectedFrames() throws Exception {
        // 10 s of 100 ms frames, each frame's bytes its number
        List<byte[]> frames = new ArrayList<>();
        // Frame i starts at i × 100 ms, so second s begins at frame 10 × s.
        for (int i = 0; i < 100; i++) frames.add(new byte[] {(byte) i, (byte) i, (byte) i});
        File m4a = TrimScreen.write("song.m4a", new byte[300]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m4a.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        FramesExtractor.add(m4a.getAbsolutePath(),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), frames, 100_000);
        TrimScreen screen = TrimScreen.open(m4a);
        // Keeping 2–5 s keeps frames 20 to 49, the ones starting from 2.0 s up to 4.9 s.
        screen.select(2, 5);

        DialogFragment dialog = screen.trim("song part", false);
        TrimScreen.awaitTrim();
        // Robolectric's muxer writes the samples it is handed back to back, with no MP4 boxes
        assertArrayEquals(join(frames.subList(20, 50)),
                Files.readAllBytes(new File(PlayerTab.recordingsDir(), "song part.m4a").toPath()));
        assertEquals(screen.activity.getString(R.string.trim_succesful),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());

        // Cutting 2–5 s keeps frames 0–19 and 50–99; cutting 0–4 s keeps frames 40–99.
        assertArrayEquals(join(frames.subList(0, 20), frames.subList(50, 100)), TrimScreen.trimmed(m4a, 2, 5, true));
        assertArrayEquals(join(frames.subList(40, 100)), TrimScreen.trimmed(m4a, 0, 4, true));
    }

    @Test
    @Config(shadows = FramesExtractor.class)
    public void mp3KeepsOrCutsExactlyTheFramesThatStartInTheSelectedRange() throws Exception {
        List<byte[]> frames = FramesExtractor.mp3Frames(TrimScreen.mp3(3000));
        File file = TrimScreen.write("voice.mp3", join(frames));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // frames of 1152 samples at 44.1 kHz: 26122 µs each, so frame 39 is the first at or after 1 s and 77 after 2 s
        FramesExtractor.add(file.getAbsolutePath(),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1), frames, 26122);
        TrimScreen screen = TrimScreen.open(file);
        screen.select(1, 2);

        DialogFragment dialog = screen.trim("voice part", false);
        TrimScreen.awaitTrim();
        assertArrayEquals(join(frames.subList(39, 77)),
                Files.readAllBytes(new File(PlayerTab.recordingsDir(), "voice part.mp3").toPath()));
        assertEquals(screen.activity.getString(R.string.trim_succesful),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());

        // The cut keeps the frames before 39 and from 77 on, so keep and cut together return every
        // frame exactly once.
        assertArrayEquals(join(frames.subList(0, 39), frames.subList(77, frames.size())),
                TrimScreen.trimmed(file, 1, 2, true));
        assertArrayEquals(join(frames.subList(39, frames.size())), TrimScreen.trimmed(file, 0, 1, true));
    }

    @SafeVarargs
    private static byte[] join(List<byte[]>... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Frames are joined in the order the lists are given.
        for (List<byte[]> frames : parts) for (byte[] frame : frames) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    /** The data bytes of seconds [from, to) of an 8 kHz mono 16-bit WAV. */
    private static byte[] seconds(byte[] wav, int from, int to) {
        // 16000 bytes per second is 8000 samples of 2 bytes; for example, from 2 to 5 gives bytes
        // 32044 to 80044.
        return Arrays.copyOfRange(wav, 44 + from * 16000, 44 + to * 16000);
    }

    private static byte[] data(byte[] wav) {
        // Everything after the 44-byte header.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    @Test
    public void existingTargetIsOverwrittenOnlyAfterConfirmation() throws Exception {
        File source = PlayerTab.writeWav("talk.wav", 10000, 1_000_000_000L);
        File target = TrimScreen.write("old.wav", new byte[] {1, 2, 3});
        TrimScreen screen = TrimScreen.open(source);
        screen.select(2, 5);

        DialogFragment dialog = screen.trim("old", false);
        // Because the target already exists, the trim stops at a question instead of writing, and
        // the target keeps its 3 bytes.
        TrimScreen.awaitTrim();
        TextView question = TrimScreen.dialogText(dialog, R.id.overwrite_textView);
        assertEquals(screen.activity.getString(R.string.file_overwrite, "old.wav"), question.getText().toString());
        assertEquals(3, target.length());

        TrimScreen.dialogText(dialog, R.id.positive_button).performClick();
        TrimScreen.awaitTrim();
        // After confirmation the target holds the 3 s result: 44 + 48000 = 48044 bytes.
        assertEquals(44 + 3 * 16000, target.length());
    }

    @Test
    public void turnedTrimDialogStillAsksAndThenKeepsItsOutcome() throws Exception {
        File source = PlayerTab.writeWav("talk.wav", 10000, 1_000_000_000L);
        File target = TrimScreen.write("old.wav", new byte[] {1, 2, 3});
        TrimScreen screen = TrimScreen.open(source);
        screen.select(2, 5);
        screen.trim("old", false);

        // After recreation the dialog is shown again, still asking about old.wav.
        DialogFragment dialog = screen.recreate();
        assertEquals(screen.activity.getString(R.string.file_overwrite, "old.wav"),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());
        TrimScreen.dialogText(dialog, R.id.positive_button).performClick();
        TrimScreen.awaitTrim();
        assertEquals(44 + 3 * 16000, target.length());

        // A second recreation after the trim must show the success text, so the outcome also
        // survives recreation.
        dialog = screen.recreate();
        assertEquals(screen.activity.getString(R.string.trim_succesful),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());
    }

    @Test
    public void releasedPlayerIsNoLongerPlayingAndReadsNothing() throws Exception {
        TrimScreen screen = TrimScreen.open(PlayerTab.writeWav("talk.wav", 10000, 1_000_000_000L));
        MediaPlayerController player = screen.rangeBar.getPlaybackController();
        screen.activity.findViewById(R.id.play_button).performClick();
        assertTrue(player.isPlaying());

        player.release();
        assertFalse(player.isPlaying());
        // After release, duration plus position must be 0.
        assertEquals(0, player.getDuration() + player.getCurrentPosition());
    }

    @Test
    public void cancelStopsTheTrimAndRemovesThePartialFile() throws Exception {
        File source = PlayerTab.writeWav("long.wav", 10000, 1_000_000_000L);
        TrimScreen screen = TrimScreen.open(source);
        screen.select(2, 5);
        // the source becomes a pipe, so the trim waits for its bytes until the test has pressed cancel
        byte[] wav = Files.readAllBytes(source.toPath());
        assertTrue(source.delete());
        // mkfifo needs a POSIX system. Opening a FIFO for reading blocks until a writer opens it,
        // so the trim started below waits for the source.
        assertEquals(0, new ProcessBuilder("mkfifo", source.getAbsolutePath()).start().waitFor());

        DialogFragment dialog = screen.trim("long part", false);
        TrimScreen.dialogText(dialog, R.id.negative_button).performClick();
        try (FileOutputStream feed = new FileOutputStream(source)) {
            // Opening the FIFO for writing and sending only the 44 header bytes lets the waiting
            // reader continue, after cancel has already been pressed.
            feed.write(wav, 0, 44);
        }
        TrimScreen.awaitTrim();

        // Cancel leaves no partial output file and removes the trim dialog.
        assertFalse(new File(PlayerTab.recordingsDir(), "long part.wav").exists());
        assertNull(screen.activity.getSupportFragmentManager().findFragmentByTag("trim_dialog"));
    }

    @Test
    public void failedTrimOffersAProblemReport() throws Exception {
        File source = PlayerTab.writeWav("gone.wav", 10000, 1_000_000_000L);
        TrimScreen screen = TrimScreen.open(source);
        screen.select(2, 5);
        // Deleting the source after the selection makes the trim fail when it reads the file.
        assertTrue(source.delete());

        DialogFragment dialog = screen.trim("gone part", false);
        TrimScreen.awaitTrim();

        assertEquals(screen.activity.getString(R.string.trimming_file_error),
                TrimScreen.dialogText(dialog, R.id.status_textView).getText().toString());
        assertFalse(new File(PlayerTab.recordingsDir(), "gone part.wav").exists());
        TextView report = TrimScreen.dialogText(dialog, R.id.positive_button);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        // The report button starts a chooser that wraps a send intent carrying the report subject.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("trim problem report", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
