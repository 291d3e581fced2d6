/*
 * Checks the shop screen end to end. The main activity is started with the color_themes product,
 * the drawer's shop item yields the intent that builds ShopActivity, and list rows are read after
 * a forced layout. Buying here returns without payment, so the entitlement must stay unpurchased
 * and the screen open. Purchase reports whose signature was not made with the app's key must not
 * unlock anything either.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import audiorec.com.gui.billing.ShopActivity;
import audiorec.com.gui.main.AudioRecActivity;

/** J27 the shop screen over BillingManager and the stand-in store, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ShopPresenterTest {

    @Test
    public void shopListsTheProductsAndABuyAttemptEndsUnpaid() {
        AudioRecActivity main = Shop.startApp();
        Intent intent = Shop.drawer(main, R.id.nav_shop);
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        // Without a measure and layout pass the RecyclerView has bound no rows, and
        // findViewHolderForAdapterPosition would return null.
        layout(shop);

        // Four rows, with the colour-themes product at position 1 and the pro row at position 3.
        assertEquals(4, list.getAdapter().getItemCount());
        View themes = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Colour themes", text(themes, R.id.title));
        // The price is the formatted text from the catalog's offer.
        assertEquals("€1.99", text(themes, R.id.price));
        assertEquals(shop.getString(R.string.shop_pro_title), text(list.findViewHolderForAdapterPosition(3).itemView, R.id.title));

        themes.findViewById(R.id.buy_button).performClick();
        Shop.idle();
        // Lays out again because rows may rebind after the purchase result.
        layout(shop);
        assertFalse(Shop.entitlement("color_themes").isPurchased());
        // The buy button stays offered because nothing was bought.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.buy_button).getVisibility());
        assertFalse(shop.isFinishing());

        // the last row sells nothing itself: it opens the store listing
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.buy_button).performClick();
        // The pro row's button starts an intent whose data is the store listing URI rather than a
        // purchase.
        assertEquals("market://details?id=com.audioRec.pro2",
                org.robolectric.Shadows.shadowOf(shop).getNextStartedActivity().getDataString());
    }

    @Test
    public void aReportedPurchaseWithABadSignatureUnlocksNothing() {
        AudioRecActivity main = Shop.startApp();
        // The shop_list extra limits the screen to the named products, so only one row shows.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class,
                new Intent(main, ShopActivity.class).putExtra("shop_list", new String[] {"remove_ads"})).setup().get();
        layout(shop);
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        Shop.reportForgedPurchase("remove_ads");
        // color_themes is not listed on this screen, yet a forged report for it must not unlock it
        // either.
        Shop.reportForgedPurchase("color_themes");

        assertFalse(Shop.entitlement("remove_ads").isPurchased());
        assertFalse(Shop.entitlement("color_themes").isPurchased());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void layout(ShopActivity shop) {
        View root = shop.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // A fixed 1080 × 1920 frame, measured exactly and laid out, then idled so any posted
        // layout work runs.
        root.layout(0, 0, 1080, 1920);
        Shop.idle();
    }
}
