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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import app.audio.files.CloudAccountStore;
import app.velretor.PlayerTab;

/**
 * J17 the trim screen, reached from a recording's row sheet in the player, for each source format. Robolectric's
 * MediaExtractor has no real demuxer: it hands back the bytes a test gives it as one sample whose time is 0 and
 * ignores seekTo, so for MP4 and MP3 these tests prove the route and the written file, not the cut times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN)
public class TrimActivityTest {

    @Test
    public void wavKeepsTheSelectedRangeAndThePlayerListsIt() throws Exception {
        PlayerTab.writeWav("talk.wav", 10000, 1_000_000_000L);
        TrimScreen screen = TrimScreen.open("talk");
        screen.select(2, 5);
        assertEquals(screen.activity.getString(R.string.valid_selection, app.audio.TimeFormatter.formatDuration(3000)),
                ((TextView) screen.activity.findViewById(R.id.status_textView)).getText().toString());

        DialogFragment dialog = screen.trim("talk part", false);
        TrimScreen.awaitTrim();

        File out = new File(PlayerTab.recordingsDir(), "talk part.wav");
        assertEquals(44 + 3 * 16000, out.length());
        try (RandomAccessFile wav = new RandomAccessFile(out, "r")) {
            wav.seek(40);
            assertEquals(3 * 16000, Integer.reverseBytes(wav.readInt()));
        }
        assertEquals(screen.activity.getString(R.string.trim_succesful),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());
        TrimScreen.dialogText(dialog, R.id.negative_button).performClick();
        assertTrue(screen.activity.isFinishing());
        assertNotNull(CloudAccountStore.getInstance().getRecording(out.getAbsolutePath()));
        assertTrue(screen.tab.names(), screen.tab.names().contains("talk part"));
    }

    @Test
    public void wavCutOutFromTheStartDropsTheRangeAndTheSecondAfterIt() throws Exception {
        TrimScreen screen = TrimScreen.open(PlayerTab.writeWav("talk.wav", 10000, 1_000_000_000L));
        screen.select(0, 3);

        screen.trim("rest", true);
        TrimScreen.awaitTrim();

        byte[] source = Files.readAllBytes(new File(PlayerTab.recordingsDir(), "talk.wav").toPath());
        byte[] out = Files.readAllBytes(new File(PlayerTab.recordingsDir(), "rest.wav").toPath());
        assertEquals(44 + 6 * 16000, out.length);
        // the samples from second 4 on, unchanged
        assertArrayEquals(java.util.Arrays.copyOfRange(source, 44 + 4 * 16000, source.length),
                java.util.Arrays.copyOfRange(out, 44, out.length));
    }

    @Test
    public void mp4GoesThroughTheMuxer() throws Exception {
        byte[] sample = new byte[20000];
        File m4a = TrimScreen.write("song.m4a", sample);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m4a.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), sample);
        TrimScreen screen = TrimScreen.open(m4a);
        screen.select(2, 5);

        DialogFragment dialog = screen.trim("song part", false);
        TrimScreen.awaitTrim();

        // Robolectric's muxer writes each sample's byte count straight to the file, with no MP4 boxes (and, since
        // it reads from the buffer's position, not the extracted bytes themselves)
        assertEquals(sample.length, new File(PlayerTab.recordingsDir(), "song part.m4a").length());
        assertEquals(screen.activity.getString(R.string.trim_succesful),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());
    }

    @Test
    public void mp3WritesTheExtractedFramesBackToBack() throws Exception {
        byte[] mp3 = TrimScreen.mp3(3000);
        File file = TrimScreen.write("voice.mp3", mp3);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1), mp3);
        TrimScreen screen = TrimScreen.open(file);
        screen.select(1, 2);

        DialogFragment dialog = screen.trim("voice part", false);
        TrimScreen.awaitTrim();

        // the one sample Robolectric hands out (time 0, inside the range), written as read
        assertArrayEquals(mp3, Files.readAllBytes(new File(PlayerTab.recordingsDir(), "voice part.mp3").toPath()));
        assertEquals(screen.activity.getString(R.string.trim_succesful),
                TrimScreen.dialogText(dialog, R.id.overwrite_textView).getText().toString());
    }

    @Test
    public void existingTargetIsOverwrittenOnlyAfterConfirmation() throws Exception {
        File source = PlayerTab.writeWav("talk.wav", 10000, 1_000_000_000L);
        File target = TrimScreen.write("old.wav", new byte[] {1, 2, 3});
        TrimScreen screen = TrimScreen.open(source);
        screen.select(2, 5);

        DialogFragment dialog = screen.trim("old", false);
        TrimScreen.awaitTrim();
        TextView question = TrimScreen.dialogText(dialog, R.id.overwrite_textView);
        assertEquals(screen.activity.getString(R.string.file_overwrite, "old.wav"), question.getText().toString());
        assertEquals(3, target.length());

        TrimScreen.dialogText(dialog, R.id.positive_button).performClick();
        TrimScreen.awaitTrim();
        assertEquals(44 + 3 * 16000, target.length());
    }

    @Test
    public void cancelStopsTheTrimAndRemovesThePartialFile() throws Exception {
        File source = PlayerTab.writeWav("long.wav", 10000, 1_000_000_000L);
        TrimScreen screen = TrimScreen.open(source);
        screen.select(2, 5);
        // the source becomes a pipe, so the trim waits for its bytes until the test has pressed cancel
        byte[] wav = Files.readAllBytes(source.toPath());
        assertTrue(source.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", source.getAbsolutePath()).start().waitFor());

        DialogFragment dialog = screen.trim("long part", false);
        TrimScreen.dialogText(dialog, R.id.negative_button).performClick();
        try (FileOutputStream feed = new FileOutputStream(source)) {
            feed.write(wav, 0, 44);
        }
        TrimScreen.awaitTrim();

        assertFalse(new File(PlayerTab.recordingsDir(), "long part.wav").exists());
        assertNull(screen.activity.getSupportFragmentManager().findFragmentByTag("trim_dialog"));
    }

    @Test
    public void failedTrimOffersAProblemReport() throws Exception {
        File source = PlayerTab.writeWav("gone.wav", 10000, 1_000_000_000L);
        TrimScreen screen = TrimScreen.open(source);
        screen.select(2, 5);
        assertTrue(source.delete());

        DialogFragment dialog = screen.trim("gone part", false);
        TrimScreen.awaitTrim();

        assertEquals(screen.activity.getString(R.string.trimming_file_error),
                TrimScreen.dialogText(dialog, R.id.status_textView).getText().toString());
        assertFalse(new File(PlayerTab.recordingsDir(), "gone part.wav").exists());
        TextView report = TrimScreen.dialogText(dialog, R.id.positive_button);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("trim problem report", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
