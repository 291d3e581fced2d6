package audiorec.com.gui.main;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import audiorec.com.gui.playback.service.MusicService;
import audiorec.com.gui.services.RecorderService;

/**
 * What the system does for the app and Robolectric leaves to the test: the services that the app binds
 * (MusicService through its media browser, RecorderService) are created and their binders handed to bindService.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        bind(app, MusicService.class, new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        bind(app, RecorderService.class, new Intent());
    }

    private static void bind(Application app, Class<? extends Service> serviceClass, Intent intent) {
        intent.setClass(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
