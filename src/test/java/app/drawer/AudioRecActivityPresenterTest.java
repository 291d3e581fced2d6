/*
 * Checks the main screen's ads container against the ad-free entitlement. An unpaid run must show
 * exactly one AdView with no content, even after a purchase is reported to Shop. A run where the
 * billing manager has "remove_ads" marked as purchased before the activity is built must hide the
 * container and leave it empty.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.audioRec.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

import app.entitlement.EntitlementService;
import app.shop.Shop;
import audiorec.com.gui.main.AudioRecActivity;

/** J29 the banner: an unfilled ad view while unpaid, and no ads with the ad-free entitlement. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecActivityPresenterTest {

    @Test
    public void unpaidShowsAnUnfilledBannerEvenAfterAForgedPurchase() {
        AudioRecActivity activity = Shop.startApp();
        // Reported after the app has started, this purchase must leave the banner in place, as the
        // checks below require.
        Shop.reportForgedPurchase("remove_ads");

        ViewGroup ads = activity.findViewById(R.id.adsContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // An AdView with no children means nothing was loaded into it.
        assertEquals(0, ((AdView) ads.getChildAt(0)).getChildCount());
    }

    @Test
    public void adFreeEntitlementHidesTheBanner() {
        Shop.startApp();
        // what the application restores at start from the purchases a verified run saved
        EntitlementService.get(RuntimeEnvironment.getApplication()).getBillingManager()
                .markPurchased(new HashSet<>(Collections.singleton("remove_ads")));
        // Built after markPurchased, so the new activity sets up its banner with the entitlement
        // already in place.
        AudioRecActivity activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();

        ViewGroup ads = activity.findViewById(R.id.adsContainer);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
