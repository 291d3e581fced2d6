/*
 * Static holders filled once at start-up and read from anywhere. Reading them before that
 * assignment yields null, the default for static fields.
 */
package core;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the application context and a main-thread handler for code that has no context of its own.
 * AudioRecApplication sets both in onCreate.
 */
public class AppContext {
    public static Context context;
    public static Handler handler;

    private AppContext() {
    }
}
