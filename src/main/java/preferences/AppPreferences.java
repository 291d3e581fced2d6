/*
 * Lazily set-up singleton over the default SharedPreferences. Every static method locks on the
 * class, so setup and the two getInstance variants never build two instances at once, and calling
 * setup again replaces the instance. Each getter passes its default straight through. Each put or
 * remove writes one key through its own editor and apply, which updates memory at once and writes
 * to disk in the background.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;

import core.AppContext;

/**
 * Wrapper around the app's default shared preferences. Set up with a context once (the application
 * does so); until then the first call sets it up from AppContext.context.
 */
public class AppPreferences {
    private static AppPreferences instance;

    private final SharedPreferences preferences;

    private AppPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized void setup(Context context) {
        // The application context is used so the held preferences never keep an activity alive.
        instance = new AppPreferences(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
    }

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            // Falls back on the global AppContext.context, which has to be set by the time of the
            // first call.
            setup(AppContext.context);
        }
        return instance;
    }

    /**
     * The context is used only when no instance exists yet; later calls ignore it and return the
     * existing one.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            setup(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /** The stored set, or an empty set when the key is absent. */
    public Set<String> getStringSet(String key) {
        // The default is an immutable empty set, so the absent case gives an empty set that cannot
        // be added to.
        return preferences.getStringSet(key, Collections.<String>emptySet());
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return preferences.getStringSet(key, defaultValue);
    }

    public void putString(String key, String value) {
        // Separate edits mean that several keys written through these methods are applied one by
        // one, not as a single commit.
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
