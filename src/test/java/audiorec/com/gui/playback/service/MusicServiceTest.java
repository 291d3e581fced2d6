/*
 * Plays WAV recordings from the player tab and checks the result through the presenter's
 * PlaybackControls, the views and the posted notification. Each test writes recordings, opens the
 * tab, acts through clicks and looper steps, and reads state back. click idles after the click,
 * and advance lets playback time pass by moving the paused main looper's clock. The last test
 * builds a notification straight from PlayerNotificationManager.
 */
package audiorec.com.gui.playback.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;
import android.widget.SeekBar;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.time.Duration;

import app.playback2.PlayerNotificationManager;
import app.velretor.PlaybackControls;
import app.velretor.PlayerTab;
import audiorec.com.gui.main.MainScreen;
import audiorec.com.gui.main.SessionControllerShadow;
import audiorec.com.gui.settings.SettingsActivity;
import preferences.AppPreferences;

/** J12: playback from the player tab through the media browser, MusicService and its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerTab.SCREEN, shadows = SessionControllerShadow.class)
public class MusicServiceTest {

    private PlayerTab tab;

    private PlaybackControls controls() {
        return tab.fragment.getPresenter().getPlaybackControls();
    }

    private int state() {
        return controls().getPlaybackState().getState();
    }

    private String playing() {
        String id = controls().getMediaId();
        // The media id is a path, and only the part after the last '/' is compared; for example,
        // ".../b.wav" gives "b.wav".
        return id.substring(id.lastIndexOf('/') + 1);
    }

    private void click(int id) {
        tab.fragment.requireView().findViewById(id).performClick();
        PlayerTab.idle();
    }

    private void advance(int millis) {
        // idleFor moves Robolectric's clock and runs whatever falls due in that span, so
        // ShadowMediaPlayer's progress and completion take place here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) tab.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 413 from the shadow NotificationManager.
        return shadowOf(manager).getNotification(413);
    }

    @Test
    public void rowPlaysAndEveryControlActsOnTheService() throws Exception {
        PlayerTab.writeWav("a.wav", 30_000, 3_000_000_000L);
        PlayerTab.writeWav("b.wav", 40_000, 2_000_000_000L);
        PlayerTab.writeWav("c.wav", 50_000, 1_000_000_000L);
        tab = PlayerTab.open();

        tab.row("b").performClick();
        PlayerTab.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Row b sits in the middle of the three rows, and the next and previous checks below start
        // from it.
        assertEquals("b.wav", playing());
        assertEquals("b", ((TextView) tab.fragment.requireView().findViewById(R.id.recordingNameText)).getText().toString());
        assertEquals("00:00:40", ((TextView) tab.fragment.requireView().findViewById(R.id.totalDuration_textView)).getText().toString());
        Notification notification = notification();
        assertEquals("b", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, notification.actions.length);

        // Tapping the playing row pauses it; the play button resumes the same recording.
        tab.row("b").performClick();
        PlayerTab.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        click(R.id.playButton);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("b.wav", playing());

        advance(12_000);
        click(R.id.playButton);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        long paused = controls().getPlaybackState().getPosition();
        // After 12 s of clock, the position must lie in [12000, 13000).
        assertTrue(String.valueOf(paused), paused >= 12_000 && paused < 13_000);

        click(R.id.rewindButton);
        // With the default 10 s step, one rewind and two forwards net +10 s: paused − 10000 +
        // 20000.
        assertEquals(paused - 10_000, controls().getPlaybackState().getPosition());
        click(R.id.forwardButton);
        click(R.id.forwardButton);
        assertEquals(paused + 10_000, controls().getPlaybackState().getPosition());

        SeekBar seekBar = tab.fragment.requireView().findViewById(R.id.seekBar1);
        seekBar.setProgress(30_000);
        // setProgress alone does not seek; the seek is sent when the touch ends, as it is after a
        // user's drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        PlayerTab.idle();
        assertEquals(30_000, controls().getPlaybackState().getPosition());

        click(R.id.playButton);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        click(R.id.next_button);
        // Next from b gives c, next from c wraps to a, and previous from a wraps back to c, with
        // playback still running.
        assertEquals("c.wav", playing());
        click(R.id.next_button);
        assertEquals("a.wav", playing());
        click(R.id.previous_button);
        assertEquals("c.wav", playing());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // The notification's pause button goes through the media button receiver to the session.
        notification().actions[1].actionIntent.send();
        PlayerTab.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    /** The rewind and forward labels show the steps set in Settings, also after coming back from there. */
    @Test
    public void rewindAndForwardLabelsShowTheSteps() throws Exception {
        PlayerTab.writeWav("a.wav", 30_000, 3_000_000_000L);
        tab = PlayerTab.open();
        assertEquals("-10 s", label(R.id.prevButtonDescription));
        assertEquals("+10 s", label(R.id.nextButtonDescription));

        // Robolectric does not launch the intent that the settings item started, so the settings
        // activity is built below from that intent.
        Intent intent = MainScreen.drawer(tab.activity, R.id.nav_settings);
        // Pausing and stopping the tab's activity before Settings, then restarting and resuming it
        // afterwards, mirrors leaving the tab and coming back to it.
        tab.controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                intent.setAction(Intent.ACTION_VIEW).putExtra("page", "playback_page")).setup().get();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        ((ListPreference) page.findPreference(settings.getString(R.string.rewind_duration_key))).setValue("5");
        ((ListPreference) page.findPreference(settings.getString(R.string.forward_duration_key))).setValue("30");
        tab.controller.restart().start().resume();
        PlayerTab.idle();

        assertEquals("-5 s", label(R.id.prevButtonDescription));
        assertEquals("+30 s", label(R.id.nextButtonDescription));
    }

    private String label(int id) {
        return ((TextView) tab.fragment.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void loopRepeatsAndShufflePlaysAnotherAtTheEnd() throws Exception {
        PlayerTab.writeWav("a.wav", 2_000, 3_000_000_000L);
        PlayerTab.writeWav("b.wav", 3_000, 2_000_000_000L);
        tab = PlayerTab.open();

        click(R.id.playbackLoopImageView);
        // The loop toggle stores its state in AppPreferences under PLAYBACK_LOOP_KEY.
        assertTrue(AppPreferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false));
        tab.row("a").performClick();
        PlayerTab.idle();
        // a lasts 2 s, so 5 s of clock would have ended it without loop; still playing a shows
        // that it repeated.
        advance(5_000);
        assertEquals("a.wav", playing());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        click(R.id.shuffleImageView);
        assertTrue(AppPreferences.getInstance().getBoolean("SHUFFLE_KEY", false));
        // Turning shuffle on also turns loop off.
        assertTrue(!AppPreferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", true));
        click(R.id.next_button);
        assertEquals("b.wav", playing());
        // b lasts 3 s, so after 3.5 s it has ended, and shuffle has moved on to the only other
        // recording, a.
        advance(3_500);
        assertEquals("a.wav", playing());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void loopTurnedOffLetsThePlayingRecordingEnd() throws Exception {
        PlayerTab.writeWav("a.wav", 2_000, 3_000_000_000L);
        tab = PlayerTab.open();

        click(R.id.playbackLoopImageView);
        tab.row("a").performClick();
        PlayerTab.idle();
        advance(1_000);
        // Loop is turned off 1 s into a's 2 s, so 3.5 s later a has run out and stays paused
        // instead of starting again.
        click(R.id.playbackLoopImageView);
        advance(3_500);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void nextFollowsTheOrderChosenInTheSortSheet() throws Exception {
        PlayerTab.writeWav("a.wav", 30_000, 3_000_000_000L);
        PlayerTab.writeWav("c.wav", 30_000, 2_000_000_000L);
        PlayerTab.writeWav("b.wav", 30_000, 1_000_000_000L);
        tab = PlayerTab.open();

        tab.activity.toolbar.getMenu().performIdentifierAction(R.id.player_sort_menu_item, 0);
        PlayerTab.idle();
        DialogFragment sheet = (DialogFragment) tab.fragment.getParentFragmentManager()
                .findFragmentByTag("selection_bottom_sheet");
        ListView rows = sheet.requireView().findViewById(R.id.listView);
        // After this choice the list reads a,b,c, although the files were written in the order a,
        // c, b.
        rows.performItemClick(rows.getChildAt(0), 0, 0); // File name (A-Z)
        PlayerTab.idle();
        assertEquals("a,b,c", tab.names());

        tab.row("a").performClick();
        PlayerTab.idle();
        click(R.id.next_button);
        assertEquals("b.wav", playing());
        // Next from a gives b; previous twice goes from b to a and then wraps to c.
        click(R.id.previous_button);
        click(R.id.previous_button);
        assertEquals("c.wav", playing());
    }

    /** A WAV whose header tells a shorter length than the player plays: resuming past that length keeps playing. */
    @Test
    public void resumingPastTheLengthInTheHeaderKeepsPlaying() throws Exception {
        File a = PlayerTab.writeWav("a.wav", 1_000, 3_000_000_000L);
        // The player is told the file lasts 5 s while its header tells a shorter length, so the 2
        // s position below lies past the header's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5_000, 0));
        tab = PlayerTab.open();

        tab.row("a").performClick();
        PlayerTab.idle();
        advance(2_000);
        click(R.id.playButton);
        // Pause and then play at that position must resume rather than treat the recording as
        // finished.
        click(R.id.playButton);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    /** A playback state without previous and next gives a notification whose compact view can be built. */
    @Test
    public void notificationWithoutPreviousAndNextBuildsItsCompactView() {
        Context app = RuntimeEnvironment.getApplication();
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "a").build();
        // Only ACTION_PAUSE is allowed, so the notification has a single action and no previous or
        // next.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build();
        Notification notification = new PlayerNotificationManager(app)
                .createNotification(metadata, state, new MediaSessionCompat(app, "test").getSessionToken());

        assertEquals(1, notification.actions.length);
        // The test passes when building the compact content view from the recovered builder does
        // not throw.
        Notification.Builder.recoverBuilder(app, notification).createContentView();
    }
}
