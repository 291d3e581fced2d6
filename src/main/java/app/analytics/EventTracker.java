/*
 * Eager singleton whose track writes each event string to logcat at info level under one tag.
 */
package app.analytics;

import android.util.Log;

/** Records named events in the log; nothing is sent anywhere. */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void track(String event) {
        Log.i("EventTracker", event);
    }
}
