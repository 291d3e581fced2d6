/*
 * Starts the app as a launcher would and checks that the launcher entry is AudioRecActivity. When
 * CLOUD_SERVER_URL is set, it points the cloud clients at that server. It binds the services and
 * brings the activity to resumed. It then lays out the window at 1080 × 1920, draws it with native
 * graphics into a bitmap saved as PNG, and writes the visible texts, depth-first, into a text
 * file.
 */
package audiorec.com.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import app.cloud.CloudServer;
import preferences.AppPreferences;

/**
 * Starts the app the way the launcher does (README's start command runs this test): the Application named in
 * the manifest, then the manifest's launcher activity, brought to resumed. Writes target/start/screen.png and
 * the texts on screen to target/start/texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherActivityStartsAndShowsMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof AudioRecApplication);
        // The launch intent comes from the manifest's launcher entry, so the test follows that
        // entry rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(AudioRecActivity.class, launcher);

        // README: the start command can point the cloud clients at the local server (build.sh cloudserver)
        String cloudServer = System.getenv("CLOUD_SERVER_URL");
        if (cloudServer != null) {
            AppPreferences.getInstance().putString(CloudServer.PREF_CLOUD_SERVER_URL, cloudServer);
        }
        // Called before setup, so the activity's bindings find the services.
        AppHost.bindServices();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at a fixed phone size, so the drawing fills the 1080 × 1920 bitmap
        // exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        File out = new File("target/start");
        out.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        try (PrintWriter writer = new PrintWriter(new File(out, "texts.txt"), "UTF-8")) {
            writer.print(texts);
        }
        // Passes if the window is shown or the activity has not finished itself.
        assertTrue(activity.getWindow().getDecorView().isShown() || !activity.isFinishing());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts add no line; each non-empty text takes one line, in the view tree's order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
