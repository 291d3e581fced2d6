/*
 * Covers the theme screen from two sides. The first test reaches ChangeThemeActivity from the
 * settings screen's theme_page preference and sets dark, then light mode. It then checks the
 * isLightTheme attribute on newly built main, shop and theme activities, showing that the saved
 * mode reaches every screen. The second test walks the colour-theme purchase path from the priced
 * buy button through the one-item shop_sheet, and shows that an unpaid flow or a forged report
 * leaves a colour pick as a preview only. Shop.startApp runs first in both, so billing data has
 * loaded.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.audioRec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.shop.Shop;
import app.ui.helpers.ThemeUtils;
import audiorec.com.gui.billing.ShopActivity;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.settings.SettingsActivity;
import audiorec.com.gui.tools.themeChanger.ChangeThemeActivity;
import preferences.AppPreferences;

/** J28 the theme screen: the light/dark/auto mode for every screen; colour themes locked without a purchase. */
@RunWith(RobolectricTestRunner.class)
public class ThemeControllerTest {

    @Test
    public void darkAndLightModesApplyToEveryScreen() {
        Shop.startApp();
        // the settings screen's "Theme" row opens the theme screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen hosts a framework PreferenceFragment in its container, so the
        // platform fragment manager is used, not the support one.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        fragment.findPreference("theme_page").performClick(fragment.getPreferenceScreen());
        // The preference click starts an activity; its intent is reused to build the theme screen.
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangeThemeActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<ChangeThemeActivity> screen = Robolectric.buildActivity(ChangeThemeActivity.class, opened).setup();
        // With no mode saved, the auto button is the active one.
        assertTrue(screen.get().findViewById(R.id.auto).isActivated());

        screen.get().findViewById(R.id.dark).performClick();
        Shop.idle();
        // Dark is saved as 1, and each activity built afterwards reads it when it sets its theme.
        assertEquals(1, ThemeUtils.themeMode(AppPreferences.getInstance()));
        assertFalse(isLight(Robolectric.buildActivity(ChangeThemeActivity.class).setup().get()));
        assertFalse(isLight(Robolectric.buildActivity(AudioRecActivity.class).setup().get()));
        assertFalse(isLight(Robolectric.buildActivity(ShopActivity.class).setup().get()));

        ChangeThemeActivity again = Robolectric.buildActivity(ChangeThemeActivity.class).setup().get();
        // A fresh theme screen marks the saved mode, so the selection survives recreation.
        assertTrue(again.findViewById(R.id.dark).isActivated());
        again.findViewById(R.id.light).performClick();
        Shop.idle();
        // Light is saved as 0, and a new shop screen then resolves a light theme.
        assertEquals(0, ThemeUtils.themeMode(AppPreferences.getInstance()));
        assertTrue(isLight(Robolectric.buildActivity(ShopActivity.class).setup().get()));
    }

    @Test
    public void colourThemesStayADemoWhenTheBuySheetEndsUnpaid() {
        Shop.startApp();
        ChangeThemeActivity screen = Robolectric.buildActivity(ChangeThemeActivity.class).setup().get();
        // Lays the screen out before button text and list rows are read.
        layout(screen);
        assertEquals("€1.99", ((Button) screen.findViewById(R.id.buy_button)).getText().toString());

        // the rewarded ad never fills here: "try" grants nothing
        screen.findViewById(R.id.try_button).performClick();
        Shop.idle();

        // buying opens the one-item sheet; the stand-in store ends the flow unpaid
        screen.findViewById(R.id.buy_button).performClick();
        Shop.idle();
        // The buy button opens a dialog fragment tagged shop_sheet holding that single product.
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("shop_sheet");
        View content = sheet.requireView();
        assertEquals("Colour themes", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("€1.99", ((TextView) content.findViewById(R.id.price)).getText().toString());
        content.findViewById(R.id.buy_button).performClick();
        Shop.idle();
        assertFalse(Shop.entitlement("color_themes").isPurchased());

        // a forged purchase report does not unlock either
        Shop.reportForgedPurchase("color_themes");

        RecyclerView themes = screen.findViewById(R.id.list);
        layout(screen);
        // Picks the row at position 2 while colour themes are still locked.
        themes.findViewHolderForAdapterPosition(2).itemView.performClick();
        Shop.idle();
        // The saved colour theme stays 1 while the screen overrides its own theme with 3: the pick
        // is shown on this screen only, not stored, and buying stays on offer.
        assertEquals(1, ThemeUtils.getColorTheme(AppPreferences.getInstance()));
        assertEquals(Integer.valueOf(3), screen.getOverrideTheme());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_button).getVisibility());
    }

    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // A boolean attribute resolves to a nonzero data value when true, so zero means a dark
        // theme.
        return value.data != 0;
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // The same fixed-size pass as the shop test, so the RecyclerView binds rows before
        // findViewHolderForAdapterPosition is called.
        root.layout(0, 0, 1080, 1920);
        Shop.idle();
    }
}
