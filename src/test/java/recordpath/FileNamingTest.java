/*
 * Robolectric tests of PathProviderHolder's nextAvailableName, a Kotlin suspend function called
 * from Java through runBlocking; each check creates files or sets preferences and then reads the
 * next name again.
 */
package recordpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import preferences.AppPreferences;

/** The next free recording name: numbering scheme, date scheme, extension by format. */
@RunWith(RobolectricTestRunner.class)
public class FileNamingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String next() throws Exception {
        // The lambda is the coroutine body: it passes its continuation on as the suspend call's
        // hidden last argument, with null as the second argument.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> PathProviderHolder.getInstance().nextAvailableName(context, null, continuation));
    }

    @Test
    public void numberingTakesNextFreeNumberWithFormatExtension() throws Exception {
        File dir = PathProviderHolder.getInstance().getRecordingDir(context);
        assertEquals(new File(dir, "Recording1.wav").getPath(), next());
        assertTrue(new File(dir, "Recording1.wav").createNewFile());
        assertTrue(new File(dir, "Recording2.wav").createNewFile());
        assertEquals(new File(dir, "Recording3.wav").getPath(), next());
        AppPreferences.getInstance().putString("encoding_key", "MP3");
        // Numbering is per extension: with only .wav files present, MP3 starts again at
        // Recording1.mp3.
        assertEquals(new File(dir, "Recording1.mp3").getPath(), next());
    }

    @Test
    public void dateSchemeNamesByDateAndTime() throws Exception {
        AppPreferences.getInstance().putBoolean("use_date_as_name_key", true);
        AppPreferences.getInstance().putBoolean("use_24_hours_format_key", true);
        String name = new File(next()).getName();
        // Only the ending is fixed: three two-digit groups joined by dashes, such as 14-05-09.wav.
        assertTrue(name, name.matches(".*\\d{2}-\\d{2}-\\d{2}\\.wav"));
    }
}
