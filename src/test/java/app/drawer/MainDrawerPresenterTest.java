/*
 * Checks that each drawer item starts the intended intent. pick performs a menu action, idles the
 * main looper and takes the next started activity, so each check sees only the intent started by
 * its own item. The items that start for a result are read with getNextStartedActivityForResult so
 * their request codes can be checked. A second test registers only a browser for the web listing
 * and turns on activity checking, so rate-us must fall back to the web address.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.audioRec.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import audiorec.com.gui.billing.ShopActivity;
import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.recordings.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.recordings.fileSelection.FileSelectionActivity;
import audiorec.com.gui.settings.SettingsActivity;
import audiorec.com.gui.settings.aboutUs.AboutUsActivity;

/** J30 the drawer menu, and J29 the banner: the ads stand-in fills nothing and the app runs on. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerPresenterTest {

    /**
     * Used both as the expected share text and as the rate-us fallback address.
     */
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.audioRec";

    @Test
    public void everyDrawerItemOpensWhatItNames() {
        AppHost.bindServices();
        AudioRecActivity activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(SettingsActivity.class.getName(), pick(nav, R.id.nav_settings, shadow).getComponent().getClassName());
        assertEquals(ShopActivity.class.getName(), pick(nav, R.id.nav_shop, shadow).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), pick(nav, R.id.nav_about, shadow).getComponent().getClassName());
        // Activities are not checked in this test, so the market address is started unchanged.
        assertEquals("market://details?id=com.audioRec", pick(nav, R.id.nav_rate_us, shadow).getDataString());

        // Share wraps an ACTION_SEND intent inside a chooser, so the send intent is taken from the
        // chooser's EXTRA_INTENT.
        Intent share = pick(nav, R.id.nav_share_audiorec, shadow);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(WEB, send.getStringExtra(Intent.EXTRA_TEXT));

        // These items start for a result, so their request codes are checked as well: 4 for the
        // recordings folder, 3 for import and 2 for export.
        nav.getMenu().performIdentifierAction(R.id.nav_recs_folder, 0);
        ShadowActivity.IntentForResult folder = shadow.getNextStartedActivityForResult();
        assertEquals(ARFileExplorerActivity.class.getName(), folder.intent.getComponent().getClassName());
        assertEquals(4, folder.requestCode);

        nav.getMenu().performIdentifierAction(R.id.import_recordings, 0);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(3, picker.requestCode);
        // The picker wraps its GET_CONTENT request as EXTRA_INTENT, and multiple selection must be
        // allowed.
        Intent getContent = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertTrue(getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        nav.getMenu().performIdentifierAction(R.id.export_recordings, 0);
        ShadowActivity.IntentForResult export = shadow.getNextStartedActivityForResult();
        assertEquals(FileSelectionActivity.class.getName(), export.intent.getComponent().getClassName());
        assertEquals(2, export.requestCode);

        // the banner slot: an ad view asked for a banner, the stand-in filled nothing, the screen runs on
        View ads = activity.findViewById(R.id.adsContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void rateUsFallsBackToTheWebListingWithoutAStoreApp() {
        AppHost.bindServices();
        AudioRecActivity activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric refuses to start intents that nothing resolves, so
        // the market address fails and only the browser registered for WEB can answer.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);

        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(WEB, pick(nav, R.id.nav_rate_us, shadowOf(activity)).getDataString());
    }

    private static Intent pick(NavigationView nav, int id, ShadowActivity shadow) {
        nav.getMenu().performIdentifierAction(id, 0);
        // Idling the main looper lets work the menu action posted run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getNextStartedActivity();
    }
}
