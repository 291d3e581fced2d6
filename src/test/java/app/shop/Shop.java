/*
 * Helpers shared by the shop and theme tests. startApp puts a color_themes product in the
 * BillingClient catalog, binds the app's services, builds the main activity and blocks until the
 * entitlement for that product has loaded. The other helpers tap drawer items, look entitlements
 * up through EntitlementService's billing manager, push a purchase report through BillingClient
 * and run the main looper's pending tasks, which every UI step needs before its result can be
 * read.
 */
package app.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.audioRec.R;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.entitlement.EntitlementService;
import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainScreen;
import entitlements.Entitlement;

/** The app started with the stand-in store describing the colour themes; helpers for the shop and theme tests. */
public final class Shop {
    private Shop() {
    }

    public static AudioRecActivity startApp() {
        // The catalog is filled before the services and the activity start, so the product query
        // finds it. The offer carries the price text, 1_990_000 as the amount in millionths of a
        // euro, and the currency.
        BillingClient.catalog.put("color_themes", new ProductDetails("color_themes", "inapp", "Colour themes",
                "Colour themes", "All six colour themes",
                new ProductDetails.OneTimePurchaseOfferDetails("€1.99", 1_990_000, "EUR")));
        AppHost.bindServices();
        AudioRecActivity activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        try {
            // Both conditions are needed: details must have arrived and loading must have ended.
            MainScreen.waitUntil(() -> entitlement("color_themes").getProductDetails() != null
                    && !entitlement("color_themes").getLoading());
        } catch (InterruptedException e) {
            // An interrupted wait fails the test rather than returning an activity whose
            // entitlement may not be ready.
            throw new AssertionError(e);
        }
        return activity;
    }

    /** Taps a drawer item and returns the intent it started. */
    public static Intent drawer(AudioRecActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        // Returns the next intent the activity started, or null when the item opened nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static Entitlement entitlement(String skuId) {
        return EntitlementService.get(RuntimeEnvironment.getApplication()).getBillingManager().getSkuItemById(skuId);
    }

    /** The store reports a bought product whose signature is not one made with the app's key. */
    public static void reportForgedPurchase(String skuId) {
        // A minimal purchase JSON: state 1, a token built from the id, and not acknowledged.
        String json = "{\"productId\":\"" + skuId + "\",\"purchaseState\":1,\"purchaseToken\":\"token-" + skuId
                + "\",\"acknowledged\":false}";
        BillingClient.reportPurchase(new Purchase(json, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        // Lets the billing manager handle the report on the main looper before the caller checks
        // the entitlement.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
