/*
 * Prepares what a device's system would supply before an activity is built. It first forgets the
 * previous test's services by unregistering their receivers from the local broadcast manager. It
 * then registers the app's package for its uid, installs SessionRouter, creates MusicService and
 * RecorderService, registers their binders for bindService, and adds a pass-through AAC encoder.
 * bindServices must run before each test's activity is set up.
 */
package audiorec.com.gui.main;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import audiorec.com.gui.playback.service.MusicService;
import audiorec.com.gui.services.RecorderService;

/**
 * What the system does for the app and Robolectric leaves to the test: the services that the app binds
 * (MusicService through its media browser, RecorderService) are created and their binders handed to bindService;
 * the device's AAC encoder.
 */
public final class AppHost {

    private AppHost() {
    }

    /** The services of the previous test: a new test is a new app process, where they hear no local broadcasts. */
    private static final List<Service> PREVIOUS = new ArrayList<>();

    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Service old : PREVIOUS) {
            // Every declared BroadcastReceiver field of the old service is unregistered; a field
            // that is null or was never registered throws and is skipped.
            for (Field field : old.getClass().getDeclaredFields()) {
                if (BroadcastReceiver.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        LocalBroadcastManager.getInstance(app).unregisterReceiver((BroadcastReceiver) field.get(old));
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // not registered there
                    }
                }
            }
        }
        // Cleared so the list holds only the services this call creates.
        PREVIOUS.clear();
        // The package of the app's uid, which MediaBrowserService checks before it lets a browser connect.
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), app.getPackageName());
        SessionRouter.install(app);
        bind(app, MusicService.class, new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        bind(app, RecorderService.class, new Intent());
        installAacEncoder();
    }

    /**
     * The device's AAC encoder, passing the samples through (the MP4 holds the PCM). Robolectric's own codec
     * allocates 512-byte buffers when it is created, whatever KEY_MAX_INPUT_SIZE the configure then names; this
     * one has room for any chunk the recorder reads here, and like a device's buffer it takes no more than the
     * KEY_MAX_INPUT_SIZE configured.
     */
    private static void installAacEncoder() {
        // A one-element array lets the codec callbacks share the size set in onConfigured; it
        // stays 0 until then.
        int[] maxInputSize = {0};
        // Input and output buffers of 1 << 17 = 131072 bytes each.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        maxInputSize[0] = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // A chunk larger than the configured size is refused, so 4096 bytes
                        // against a configured 2048 throws.
                        if (in.remaining() > maxInputSize[0]) throw new BufferOverflowException();
                        // Copies the PCM unchanged into the output.
                        out.put(in);
                    }
                }));
    }

    private static void bind(Application app, Class<? extends Service> serviceClass, Intent intent) {
        intent.setClass(app, serviceClass);
        // create() runs onCreate, and the instance is kept so the next bindServices can unregister
        // its receivers.
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        PREVIOUS.add(service);
        IBinder binder = service.onBind(intent);
        ComponentName name = new ComponentName(app, serviceClass);
        // By intent too: a binding without a matching intent gets the last default (RecorderService).
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        // By component name as well, for bindings that name the component directly.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    }
}
