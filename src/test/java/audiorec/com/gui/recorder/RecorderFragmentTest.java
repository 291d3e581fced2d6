/*
 * Robolectric tests that drive the recorder tab end to end through RecorderTestSupport: start the
 * activity with an encoding, press the mic button, let the test tone record for a while, stop,
 * then inspect the file in the recordings folder byte by byte, such as the WAV data size, MP3
 * frame headers or sample peaks. RecorderManager is a process-wide singleton, so each test reads
 * recording state through the same instance and waits with waitFor instead of assuming the
 * recording thread has caught up. Further tests cover pause and resume, abort with its
 * confirmation, the stopped panel's share, close and continue actions, denied and explained
 * microphone permission across a rotation, notifications, and the remaining-time label driven by
 * faked free space.
 */
package audiorec.com.gui.recorder;

import static audiorec.com.gui.recorder.RecorderTestSupport.readIntLE;
import static audiorec.com.gui.recorder.RecorderTestSupport.recordFor;
import static audiorec.com.gui.recorder.RecorderTestSupport.recordings;
import static audiorec.com.gui.recorder.RecorderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.audioRec.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import app.audio.files.AudioFileFactory;
import audiorec.com.gui.main.AudioRecActivity;
import preferences.AppPreferences;

/** The recorder tab's jobs, from the mic button to the file in the recordings folder. */
@RunWith(RobolectricTestRunner.class)
public class RecorderFragmentTest {

    /**
     * Holds the activity controller for the test; finish() in tearDown ends whatever it started.
     */
    private final RecorderTestSupport app = new RecorderTestSupport();
    /**
     * The same singleton in every test, so its state carries over unless the recording is stopped
     * or aborted.
     */
    private final RecorderManager manager = RecorderManager.getInstance();

    @After
    public void tearDown() {
        app.finish();
    }

    /**
     * The mic button stops an active recording; the waits run in order, first the manager going
     * idle, then exactly one file in the folder, then the stopped panel shown, and the single file
     * is returned.
     */
    private File stopAndGetFile() {
        app.click(R.id.mic_button);
        waitFor(() -> !manager.isRecording() && !manager.isPaused(), 5000);
        waitFor(() -> recordings().length == 1, 3000);
        waitFor(() -> app.view(R.id.recording_stopped_container).getVisibility() == View.VISIBLE, 3000);
        return recordings()[0];
    }

    /**
     * Returns the size of the WAV data in bytes, the figure callers compare and divide by 88200
     * for seconds at 44.1 kHz mono 16 bit.
     */
    private static long checkWav(File file, int rate, int channels) throws Exception {
        return RecorderTestSupport.checkWav(file, rate, channels, RecorderTestSupport.TONE_AMPLITUDE);
    }

    /**
     * Starts with the given encoding, records about a second and stops, leaving the stopped panel
     * on screen.
     */
    private File recordAndStop(String encoding) {
        app.start(encoding);
        app.click(R.id.mic_button);
        recordFor(1000);
        return stopAndGetFile();
    }

    @Test
    public void micButtonRecordsWavIntoRecordingsFolderAndStops() throws Exception {
        AudioRecActivity activity = app.start("PCM");
        // Before recording the hint panel shows; the first press hides it and brings up the pause
        // button.
        assertEquals(View.VISIBLE, app.view(R.id.hint_container).getVisibility());
        app.click(R.id.mic_button);
        recordFor(600);
        assertEquals(View.GONE, app.view(R.id.hint_container).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.pause_button).getVisibility());
        File file = stopAndGetFile();

        assertTrue(file.getName(), file.getName().endsWith(".wav"));
        long pcm = checkWav(file, 44100, 1);
        // 44100 * 2 / 4 is 22050 bytes, a quarter second at 88200 bytes a second, a low floor for
        // 600 ms of recording.
        assertTrue("pcm " + pcm, pcm > 44100 * 2 / 4);
        // the stopped panel names the file
        TextView name = activity.findViewById(R.id.stoppedRecordingNameTextView);
        assertEquals(file.getName().replace(".wav", ""), name.getText().toString());
        // share hands the file to a chooser; close brings the hint back
        app.click(R.id.shareButton);
        // Sharing starts a chooser; the real ACTION_SEND intent travels inside it as EXTRA_INTENT,
        // with the file as the one stream in its list.
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(1, send.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM).size());
        app.click(R.id.closeButton);
        assertEquals(View.GONE, app.view(R.id.recording_stopped_container).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.hint_container).getVisibility());
    }

    @Test
    public void pauseStopsWritingAndResumeAppendsToSameFile() throws Exception {
        AudioRecActivity activity = app.start("PCM");
        // Set after start so the rename prompt is asked for when the recording ends.
        AppPreferences.getInstance().putBoolean("ask_for_filename_key", true);
        app.click(R.id.mic_button);
        recordFor(700);
        app.click(R.id.pause_button);
        waitFor(manager::isPaused, 3000);
        assertEquals(View.VISIBLE, app.view(R.id.resume_button).getVisibility());
        // Taken while paused, because after stopping the manager's current name is not relied on.
        File file = new File(manager.getCurrentFileName());
        // the read in flight when pausing (half a second of sound) still lands, then nothing more
        Thread.sleep(700);
        long pausedLength = file.length();
        Thread.sleep(700);
        // Equal lengths 700 ms apart show that no data is written while paused.
        assertEquals(pausedLength, file.length());

        app.click(R.id.resume_button);
        recordFor(700);
        assertTrue(file.length() > pausedLength);
        File stopped = stopAndGetFile();
        // One file in the folder and the same path show that resume appended instead of starting a
        // new recording.
        assertEquals(file, stopped);
        checkWav(stopped, 44100, 1);
        // the file is announced once: one rename prompt
        long prompts = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "rename_dialog".equals(f.getTag())).count();
        // Counted over all fragments of the activity, so a second announcement of the same file
        // would show up as two prompts.
        assertEquals(1, prompts);
    }

    @Test
    public void pausingAgainKeepsTheElapsedTime() {
        app.start("PCM");
        app.click(R.id.mic_button);
        recordFor(700);
        app.click(R.id.pause_button);
        waitFor(manager::isPaused, 3000);
        // a second pause request adds no time
        manager.pauseRecording();
        // About 700 ms were recorded, so a count well under 5 s shows the repeated pause did not
        // add the paused span again.
        assertTrue("elapsed " + manager.getElapsedTime(), manager.getElapsedTime() < 5000);
    }

    @Test
    public void stopWithAskForFilenameShowsRenamePrompt() {
        AudioRecActivity activity = app.start("PCM");
        AppPreferences.getInstance().putBoolean("ask_for_filename_key", true);
        app.click(R.id.mic_button);
        recordFor(700);
        stopAndGetFile();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("rename_dialog") != null, 3000);
    }

    @Test
    public void abortAfterConfirmationDeletesFileAndToasts() {
        AudioRecActivity activity = app.start("PCM");
        app.click(R.id.mic_button);
        recordFor(700);
        File file = new File(manager.getCurrentFileName());
        assertTrue(file.exists());
        app.click(R.id.abort_button);
        // The abort press opens a confirmation dialog registered under this tag instead of
        // aborting at once.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_ABORT");
        assertNotNull(dialog);
        // "don't ask again", then yes
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((android.widget.CheckBox) findCheckBox(alert.getWindow().getDecorView())).setChecked(true);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes aborts the recording and deletes its file; both are polled because the abort
        // completes in the background.
        waitFor(() -> !manager.isRecording() && !file.exists(), 5000);
        waitFor(() -> "Recording aborted".equals(ShadowToast.getTextOfLatestToast()), 3000);
        // Nothing is left in the recordings folder after the abort.
        assertEquals(0, recordings().length);

        // the next abort goes without asking
        app.click(R.id.mic_button);
        recordFor(700);
        File second = new File(manager.getCurrentFileName());
        app.click(R.id.abort_button);
        waitFor(() -> !manager.isRecording() && !second.exists(), 5000);
        // With the box ticked the second abort runs without the dialog, so no fragment carries the
        // tag.
        org.junit.Assert.assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_ABORT"));
    }

    /**
     * Depth-first search returning the first CheckBox, used to reach the dialog's box without
     * knowing its id.
     */
    private static View findCheckBox(View view) {
        if (view instanceof android.widget.CheckBox) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findCheckBox(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void micButtonRecordsMp3ThroughLame() throws Exception {
        File file = recordAndStop("MP3");
        assertTrue(file.getName(), file.getName().endsWith(".mp3"));
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        int frames = 0;
        // Scans every byte for a header; i + 3 < length keeps the three bytes read in range.
        for (int i = 0; i + 3 < data.length; i++) {
            // MPEG-1 layer III frame header: 128 kbit/s (index 9), 44100 Hz (index 0)
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa
                    && (data[i + 2] & 0xfc) == 0x90) {
                frames++;
                // 144000 * 128 / 44100 is 417.9, so a frame is 417 bytes plus the padding bit of
                // the third byte; the loop's own i++ supplies the last byte, landing on the next
                // header.
                i += 417 - 1 + ((data[i + 2] >> 1) & 1);
            }
        }
        // 1152 samples a frame: about 38 frames a second of 44.1 kHz
        assertTrue("frames " + frames + " of " + data.length, frames >= 15 && frames * 417 <= data.length + 417);
    }

    @Test
    public void micButtonRecordsAacIntoMp4() throws Exception {
        // A gain of 6 dB, stored as a string preference.
        AppPreferences.getInstance().putString("gain_key", "6.0");
        File file = recordAndStop("AAC");
        assertTrue(file.getName(), file.getName().endsWith(".mp4"));
        // the samples that went through the encoder reached the file, with the gain applied once
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        // 44100 bytes is half a second of 16-bit mono at 44.1 kHz.
        assertTrue("length " + data.length, data.length >= 44100);
        int peak = 0;
        // Every byte pair of the file, container bytes included, is read as a little-endian signed
        // 16-bit value and the largest magnitude kept.
        for (int i = 0; i + 1 < data.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
        }
        // 6 dB is a factor of 10^(6/20), about 1.995, so a tone of amplitude A should peak near
        // 1.995 A; a second application of the gain would land near 3.98 A and miss the tolerance.
        int expected = (int) (RecorderTestSupport.TONE_AMPLITUDE * Math.pow(10, 6 / 20.0));
        // Tolerance is one tenth of the expected peak either way.
        assertTrue("peak " + peak, Math.abs(peak - expected) < expected / 10);
    }

    @Test
    public void abortedAacRecordingLeavesNoEncoderThread() {
        app.start("AAC");
        app.click(R.id.mic_button);
        recordFor(700);
        // Aborting through the manager directly skips the tab's confirmation dialog.
        manager.abortRecording();
        waitFor(() -> !manager.isRecording(), 5000);
        // the encoder's task thread ends with the recording
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("AudioEncoder$TaskRunner"))), 3000);
    }

    @Test
    public void micButtonRecordsAmrWbThroughMediaRecorder() {
        // Robolectric's MediaRecorder writes no file: the app's side is checked (name, states, stop)
        app.start("AMR");
        app.click(R.id.mic_button);
        recordFor(300);
        // The AMR-WB setting records into a .3gp name.
        assertTrue(manager.getCurrentFileName(), manager.getCurrentFileName().endsWith(".3gp"));
        app.click(R.id.mic_button);
        // The second press stops; the wait also requires the recorder service to be unbound, so
        // stopping tears the connection down.
        waitFor(() -> !manager.isRecording() && !manager.isPaused()
                && !audiorec.com.gui.services.RecorderServiceManager.getInstance().isBound(), 5000);
    }

    @Test
    public void remainingTimeLabelTimerAndLiveLevelsWhileRecording() {
        // Must run before start so the label is computed from the faked free space.
        setFreeSpace();
        AudioRecActivity activity = app.start("PCM");
        // WAV, 44.1 kHz mono: 88200 bytes a second
        waitForRemainingLabel(activity, 44100 * 2);

        app.click(R.id.mic_button);
        recordFor(1300);
        // The main looper is advanced a further 600 ms so the timer's posted updates run and it
        // shows the whole second reached.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals("00:00:01", ((TextView) activity.findViewById(R.id.timer_text)).getText().toString());
        // levels of the 440 Hz tone at amplitude 8000: about 72 dB
        recording.Amplitudes levels = files.AmplitudeObserver.getInstance().getLastAmplitudes();
        assertNotNull(levels);
        int max = 0;
        for (int v : levels.getValues()) max = Math.max(max, v);
        // The window 65 to 80 surrounds the expected 72 dB.
        assertTrue("level " + max, max > 65 && max < 80);
    }

    @Test
    public void continueFromStoppedPanelAppendsToTheWav() throws Exception {
        File file = recordAndStop("PCM");
        long first = checkWav(file, 44100, 1);
        continueFromStoppedPanel();
        // Continuing reopens the same file rather than making a new name.
        assertEquals(file.getAbsolutePath(), manager.getCurrentFileName());
        File appended = stopAndGetFile();
        assertEquals(file, appended);
        // More than 44100 bytes, half a second at 88200 bytes a second, must have been added to
        // the first part.
        assertTrue(checkWav(appended, 44100, 1) > first + 44100);
    }

    private RecorderFragment recorderFragment() {
        // Looks through the activity's fragments for the tab, failing the test when it is not
        // there.
        for (androidx.fragment.app.Fragment f : app.controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RecorderFragment) return (RecorderFragment) f;
        }
        throw new AssertionError("no recorder tab");
    }

    @Test
    public void deniedMicrophoneShowsDialogThatOpensAppSettings() {
        denyMicrophone(false);
    }

    @Test
    public void deniedMicrophoneDialogKeepsItsTextsAndItsJobWhenTurned() {
        denyMicrophone(true);
    }

    /** Mic button, the system answers "deny", the app comes back (turned if asked); its dialog opens the app settings. */
    private void denyMicrophone(boolean turned) {
        AudioRecActivity activity = app.start("PCM");
        // Denial is set on the application shadow, so the app's own check sees the permission
        // missing and asks for it.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        app.click(R.id.mic_button);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // the system's permission screen answers "deny" and the app comes back
        app.controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        app.controller.resume();
        RecorderTestSupport.idle();
        assertTrue(!manager.isRecording());
        if (turned) {
            // The activity variable is replaced so strings and started intents are read from the
            // recreated instance.
            activity = app.controller.recreate().get();
            RecorderTestSupport.idle();
        }
        // The dialog is a child of the recorder fragment, found by its tag, and after recreation
        // it is the restored one.
        DialogFragment dialog = (DialogFragment) recorderFragment().getChildFragmentManager().findFragmentByTag("show warning dialog");
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        // Message, positive and negative button texts are joined into one string so a single
        // assertion checks all three.
        assertEquals(activity.getString(R.string.user_denied_audio_perm) + " " + activity.getString(R.string.open_settings) + " "
                + activity.getString(android.R.string.cancel), ((TextView) shown.findViewById(android.R.id.message)).getText()
                + " " + shown.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " " + shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecorderTestSupport.idle();
        // The positive button leads to the app details page in the system settings.
        android.content.Intent settings = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void rationaleDialogThenGrantStartsRecording() {
        AudioRecActivity activity = app.start("PCM");
        org.robolectric.Shadows.shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        // With a rationale requested, the first press shows an explanation dialog before any
        // permission request.
        org.robolectric.Shadows.shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO, true);
        app.click(R.id.mic_button);
        DialogFragment explanation = (DialogFragment) recorderFragment().getChildFragmentManager()
                .findFragmentByTag("permissions explanation");
        ((AlertDialog) explanation.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecorderTestSupport.idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission();
        // Granted on the shadow first, so the app's check after the result finds the permission
        // held.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        recordFor(300);
        assertTrue(manager.isRecording());
    }

    /** The stopped panel's menu: "continue recording", confirmed, then about a second more of tone. */
    private void continueFromStoppedPanel() {
        app.click(R.id.overflowMenuButton);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked on screen; its listener is called with the continue item as a
        // tap would.
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.item_continue_recording));
        RecorderTestSupport.idle();
        // The confirmation is taken as the first child fragment, so the tab must hold no other
        // child fragment at this point.
        DialogFragment dialog = (DialogFragment) recorderFragment().getChildFragmentManager().getFragments().get(0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        recordFor(1000);
    }

    @Test
    public void dateNameWithTwelveHourClockRecordsFile() {
        app.start("PCM");
        AppPreferences.getInstance().putBoolean("use_date_as_name_key", true);
        app.click(R.id.mic_button);
        recordFor(700);
        String name = stopAndGetFile().getName();
        // the default date format, then the 12-hour time: "2025-01-31 09-05 PM.wav"
        assertTrue(name, name.matches("\\d{4}-\\d{2}-\\d{2} (0[1-9]|1[0-2])-[0-5]\\d (AM|PM)\\.wav"));
    }

    @Test
    public void stoppedPanelShowsSizeAndDurationOfAppendedFile() throws Exception {
        recordAndStop("PCM");
        AudioRecActivity activity = app.controller.get();
        continueFromStoppedPanel();
        File file = stopAndGetFile();
        // Whole seconds, truncated: 2.3 s of data is 202860 bytes, and 202860 / 88200 gives 2,
        // shown as "00:00:02".
        long seconds = checkWav(file, 44100, 1) / (44100 * 2);
        TextView size = activity.findViewById(R.id.stoppedRecordingSizeTextView);
        String expected = android.text.format.Formatter.formatFileSize(activity, file.length());
        // The size label is polled for up to 3 s until it matches the system's formatting of the
        // file length.
        waitFor(() -> expected.contentEquals(size.getText()), 3000);
        assertEquals(String.format("00:00:%02d", seconds),
                ((TextView) activity.findViewById(R.id.stoppedRecordingDurationTextView)).getText().toString());
    }

    @Test
    public void continuedMp3KeepsTheChosenBitRate() throws Exception {
        long first = recordAndStop("MP3").length();
        continueFromStoppedPanel();
        byte[] data = java.nio.file.Files.readAllBytes(stopAndGetFile().toPath());
        // MPEG-1 layer III bitrates in kbit/s by header index, with index 0 left at 0.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int at128 = 0;
        for (int i = 0; i + 3 < data.length; i++) {
            // MPEG-1 layer III frame header at 44100 Hz; the frames follow one another
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa && (data[i + 2] & 0x0c) == 0) {
                int rate = kbps[(data[i + 2] >> 4) & 15];
                assertEquals("frame " + at128 + " kbit/s", 128, rate);
                at128++;
                // Frame length 144000 * rate / 44100 plus the padding bit, 417 or 418 bytes at 128
                // kbit/s, so the scan steps from header to header.
                i += 144000 * rate / 44100 - 1 + ((data[i + 2] >> 1) & 1);
            }
        }
        // the continued part's frames came after the first part's
        assertTrue("frames " + at128 + " after " + first + " bytes", at128 * 418L > first + 10 * 418);
    }

    @Test
    public void amrWbNotificationOffersStopWithoutPause() {
        app.start("AMR");
        app.click(R.id.mic_button);
        recordFor(300);
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                app.controller.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification.Action[] actions =
                org.robolectric.Shadows.shadowOf(notifications).getNotification(1).actions;
        // Only one action on notification 1, titled Stop, so AMR-WB recording offers no pause
        // there.
        assertEquals(1, actions.length);
        assertEquals("Stop", actions[0].title.toString());
    }

    @Test
    public void recorderViewBuiltAgainWithoutCreateKeepsFollowingRecordings() {
        AudioRecActivity activity = app.start("PCM");
        AppPreferences.getInstance().putBoolean("ask_for_filename_key", true);
        app.click(R.id.mic_button);
        recordFor(500);
        // the pager takes the tab's view away, as for a page out of reach, and the recording stops meanwhile
        RecorderFragment tab = recorderFragment();
        // An array, so the anonymous listener can set the flag the lambda below reads.
        boolean[] ended = {false};
        manager.addObserver(new listeners.RecorderListener() {
            @Override
            public void onRecordingEnded() {
                ended[0] = true;
            }
        });
        // Detaching destroys the tab's view but keeps the fragment, and the recording ends while
        // no view exists.
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        manager.stopRecording();
        waitFor(() -> ended[0], 5000);
        // Attaching builds the view again without a new create, which is the case under test.
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        RecorderTestSupport.idle();
        // the view built again follows the next recording: its file brings the rename prompt
        app.click(R.id.mic_button);
        recordFor(500);
        app.click(R.id.mic_button);
        // The rename prompt appears only if the rebuilt view still follows the manager's
        // recordings.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("rename_dialog") != null, 5000);
    }

    @Test
    public void nextRecordingOnTheStillBoundServiceShowsItsNotification() {
        app.start("PCM");
        app.click(R.id.mic_button);
        recordFor(300);
        stopAndGetFile();
        app.click(R.id.mic_button);
        recordFor(300);
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                app.controller.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // After the first stop the service stays bound, and the next recording must still post
        // notification 1.
        assertNotNull(org.robolectric.Shadows.shadowOf(notifications).getNotification(1));
    }

    @Test
    public void appendToRecordingWithUnreadableInfoRecordsIntoIt() throws Exception {
        app.start("PCM");
        // An empty file has no readable WAV header, yet appending to it must start recording into
        // that very file.
        File empty = new File(recordpath.PathProviderHolder.getInstance()
                .getRecordingDir(app.controller.get()), "Empty.wav");
        assertTrue(empty.createNewFile());
        manager.appendRecording(AudioFileFactory.open(empty));
        recordFor(300);
        assertEquals(empty.getAbsolutePath(), manager.getCurrentFileName());
    }

    /** 1 GiB free on every volume. */
    private static final long FREE_BYTES = 1L << 30;

    private static void setFreeSpace() {
        // Free space divided into the shadow's block size; the same count is registered as total,
        // free and available for the root path.
        int blocks = (int) (FREE_BYTES / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", blocks, blocks, blocks);
    }

    /** Waits until the remaining-time label tells the free space in hours and hundredths at so many bytes a second. */
    private void waitForRemainingLabel(AudioRecActivity activity, long bytesPerSecond) {
        // At 88200 bytes a second, 1073741824 / 88200 is 12173 s and 12173 / 60 is 202 minutes.
        long minutes = FREE_BYTES / bytesPerSecond / 60;
        String expected = activity.getString(R.string.remaining_size_new,
                activity.getString(R.string.estimated_time_format, minutes / 60, minutes % 60 * 100 / 60));
        TextView label = activity.findViewById(R.id.total_remaining_duration);
        waitFor(() -> expected.equals(label.getText().toString()), 3000);
    }

    @Test
    public void remainingTimeLabelFollowsFormatSampleRateAndBitRateFromOptionsSheet() {
        setFreeSpace();
        AudioRecActivity activity = app.start("PCM");
        waitForRemainingLabel(activity, 44100 * 2);
        // Opens the options sheet from the activity's menu item; the sheet is found afterwards by
        // its fragment tag.
        assertTrue(org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.recorder_options_menu_item));
        RecorderTestSupport.idle();
        View sheet = ((app.settings.AudioSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("recorder_bottom_sheet")).getContentView();
        // MP3 at 128 kbps: 128 / 8 * 1024 bytes a second, as the app counts a kbit
        ((android.widget.Spinner) sheet.findViewById(R.id.audioFormat_spinner)).setSelection(1);
        RecorderTestSupport.idle();
        waitForRemainingLabel(activity, 128 / 8 * 1024);
        // 64 kbps
        ((android.widget.Spinner) sheet.findViewById(R.id.bitrate_spinner)).setSelection(6);
        // Each selection is followed by idling so the sheet's listeners run and the label is
        // recomputed.
        RecorderTestSupport.idle();
        waitForRemainingLabel(activity, 64 / 8 * 1024);
        // back to WAV, at 22.05 kHz mono
        ((android.widget.Spinner) sheet.findViewById(R.id.audioFormat_spinner)).setSelection(0);
        RecorderTestSupport.idle();
        ((android.widget.Spinner) sheet.findViewById(R.id.sample_rate_spinner)).setSelection(3);
        RecorderTestSupport.idle();
        waitForRemainingLabel(activity, 22050 * 2);
    }
}
