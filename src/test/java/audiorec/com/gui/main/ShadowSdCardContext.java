/*
 * Adds a second external files directory under the app's data folder, so code that chooses a
 * storage volume sees two. sdCard is public so tests can place files there and check them.
 * getExternalFilesDirs lists the primary directory first and the SD folder second.
 */
package audiorec.com.gui.main;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * A device with a removable SD card: getExternalFilesDirs lists a second volume (Robolectric lists only the
 * primary one). Use with @Config(shadows = ShadowSdCardContext.class).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowSdCardContext extends ShadowContextImpl {

    /** The app's folder on the SD card. */
    public static File sdCard() {
        // mkdirs leaves an existing folder alone, so every call returns the same directory.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "sdcard1/Android/data/files");
        dir.mkdirs();
        return dir;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        return new File[]{getExternalFilesDir(type), sdCard()};
    }
}
