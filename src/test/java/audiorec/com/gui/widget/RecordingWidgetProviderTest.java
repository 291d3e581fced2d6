/*
 * Robolectric tests that drive the recorder from outside its screen: a home-screen widget bound to
 * RecordingWidgetProvider, and the actions of the recording notification. The WidgetHost shadow
 * makes updates sent by component name reach the widget ids, so recordButtonIcon can read the icon
 * the provider last pushed. Each test starts, pauses or stops the recorder and waits for the
 * finished file. It then checks that this is the only recording and that it is a 44100 Hz mono
 * WAV, and tearDown finishes the fixture after each test.
 */
package audiorec.com.gui.widget;

import static audiorec.com.gui.recorder.RecorderTestSupport.recordFor;
import static audiorec.com.gui.recorder.RecorderTestSupport.recordings;
import static audiorec.com.gui.recorder.RecorderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.audioRec.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import audiorec.com.gui.recorder.RecorderManager;
import audiorec.com.gui.recorder.RecorderTestSupport;

/** J10: the home-screen widget and the recording notification's actions drive the recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWidgetProviderTest.WidgetHost.class)
public class RecordingWidgetProviderTest {

    /** The home screen: an update for the provider reaches each of its widgets (Robolectric leaves it out). */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the update on to every id bound to that provider, so getViewFor(id) returns
            // the views the provider pushed by component name.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final RecorderTestSupport app = new RecorderTestSupport();
    /**
     * The instance from getInstance, polled below through isPaused.
     */
    private final RecorderManager manager = RecorderManager.getInstance();

    @After
    public void tearDown() {
        app.finish();
    }

    /**
     * Reads the drawable resource id that the record button's image was created from, in the views
     * the widget shows now.
     */
    private static int recordButtonIcon(ShadowAppWidgetManager widgets, int id) {
        ImageView button = widgets.getViewFor(id).findViewById(R.id.record_button);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetTapRecordsAndSecondTapStops() throws Exception {
        app.prepare("PCM");
        Application context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(RecordingWidgetProvider.class, R.layout.recording_widget_layout);
        assertEquals(R.drawable.record_button, recordButtonIcon(widgets, id));

        // Clicks the widget's root view; recording starts through the click handling the provider
        // set on its views.
        widgets.getViewFor(id).performClick();
        recordFor(1000);
        // The icon is polled for up to 3000 ms, since the provider's update comes after recording
        // starts.
        waitFor(() -> recordButtonIcon(widgets, id) == R.drawable.stop_button, 3000);

        widgets.getViewFor(id).performClick();
        // the icon goes back once the file is finished
        waitFor(() -> recordButtonIcon(widgets, id) == R.drawable.record_button, 5000);
        assertEquals(1, recordings().length);
        RecorderTestSupport.checkWav(recordings()[0], 44100, 1, RecorderTestSupport.TONE_AMPLITUDE);
    }

    private static Notification.Action action(int index) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 is read afresh on each call, so the waits below see its
        // rebuilt actions, such as Pause turning into Resume.
        return shadowOf(nm).getNotification(1).actions[index];
    }

    @Test
    public void notificationActionsPauseResumeAndStop() throws Exception {
        app.start("PCM");
        app.click(R.id.mic_button);
        recordFor(700);
        assertEquals("Pause", action(0).title.toString());
        // Sending the Pause action's PendingIntent pauses the recorder; the same slot then reads
        // Resume, and sending it again resumes.
        action(0).actionIntent.send();
        waitFor(manager::isPaused, 3000);
        waitFor(() -> "Resume".contentEquals(action(0).title), 3000);
        action(0).actionIntent.send();
        recordFor(700);
        // Stop sits in the second slot, index 1.
        assertEquals("Stop", action(1).title.toString());
        action(1).actionIntent.send();
        // the stopped panel shows once the file is finished
        waitFor(() -> app.view(R.id.recording_stopped_container).getVisibility() == View.VISIBLE, 5000);
        assertEquals(1, recordings().length);
        RecorderTestSupport.checkWav(recordings()[0], 44100, 1, RecorderTestSupport.TONE_AMPLITUDE);
    }
}
