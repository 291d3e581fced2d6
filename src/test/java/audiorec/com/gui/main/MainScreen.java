/*
 * Drives the app's main activity under Robolectric the way a launch and a user would, and writes
 * WAV files for the tests. start prepares WorkManager before the activity is built, because the
 * activity is created inside that call. drawer, waitUntil and start all rely on idle, which runs
 * whatever is queued on Robolectric's paused main looper. wav writes the 44-byte little-endian
 * header itself and follows it with zero bytes, so the file is always 44 + dataBytes long.
 */
package audiorec.com.gui.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.audioRec.R;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The main screen started as the launcher starts it, its drawer items, and looper idling for the tests. */
public final class MainScreen {

    private MainScreen() {
    }

    public static AudioRecActivity start() {
        startWorkManager();
        AppHost.bindServices();
        // setup() carries the activity through create, start and resume; the idle after it runs
        // the messages those callbacks posted, so the returned activity has settled.
        AudioRecActivity activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * WorkManager as the manifest's InitializationProvider sets it up (WorkManagerInitializer: the default
     * Configuration). Robolectric runs no manifest provider and keeps static state from test to test, so each
     * test gets its own instance, bound to its application.
     */
    public static void startWorkManager() {
        Application app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder().build();
        // A new delegate on every call keeps work queued by one test from reaching the next test's
        // application.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    /** Taps a drawer item; returns the activity it started (null if none). */
    public static Intent drawer(AudioRecActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The item's handler may post work, so the looper is idled before the started activity is
        // read.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
        // getNextStartedActivity hands out each started intent once, so a second call with no new
        // start gives null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Writes a mono 8 kHz 16-bit WAV file with dataBytes of silence. */
    public static void wav(File file, int dataBytes) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + dataBytes: the 44 header bytes minus the 8 taken by "RIFF" and the
        // size itself. The byte rate 16000 is 8000 samples × 2 bytes, and the block align is 2.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataBytes]);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for up to about 10 s of real background work. */
    public static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms of real sleep give the 10 s bound; idling each round runs the
        // callbacks that background threads posted.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        // A last idle and check after the loop count work that finished during the final sleep; a
        // timeout returns false instead of throwing.
        idle();
        return done.getAsBoolean();
    }
}
