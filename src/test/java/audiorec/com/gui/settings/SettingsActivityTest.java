/*
 * Tests the settings screen under Robolectric. It builds SettingsActivity, finds preferences in
 * its SettingsFragment and plays user input through helpers: change asks a preference's change
 * listener, choose stores the value only when it is accepted, and tap clicks a real list row so
 * the preference opens its own dialog. The assertions then read back the stored preferences, the
 * audio settings in SettingsRegistry, which dependent preferences are enabled, toasts, and dialog
 * fragments found by tag. Later tests cover error broadcasts, message dialogs restored after
 * recreation, the folder picker with an SD-card shadow, and a theme change that rebuilds both
 * settings and the main screen.
 */
package audiorec.com.gui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.audioRec.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import audiorec.com.gui.main.AppHost;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainScreen;
import audiorec.com.gui.main.ShadowSdCardContext;
import audiorec.com.gui.recordings.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.tools.themeChanger.ChangeThemeActivity;
import preferences.AppPreferences;
import settings.SettingsRegistry;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Binds the services before the activity is built; setup runs its lifecycle up to resumed, and
     * idle flushes the work it posts.
     */
    private static SettingsActivity open(Intent intent) {
        AppHost.bindServices();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        MainScreen.idle();
        return activity;
    }

    private static SettingsFragment fragment(SettingsActivity activity) {
        // The preference fragment lives in the platform fragment manager under R.id.container,
        // while dialogs are looked up in the support manager.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** What a list dialog does with the entry the user taps. */
    private static void choose(ListPreference preference, String value) {
        // Stores the value only when the listener accepts it. The listener may itself rewrite
        // other preferences, as the AMR case shows.
        if (change(preference, value)) preference.setValue(value);
        MainScreen.idle();
    }

    /** What a preference does before storing a value the user gave: asks its change listener. */
    private static boolean change(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // With no listener, every value is accepted.
        boolean accepted = listener == null || listener.onPreferenceChange(preference, value);
        // Runs whatever the listener posted, so side effects are in place before the caller
        // asserts.
        MainScreen.idle();
        return accepted;
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** J18: drawer settings item, "page" link, a format change reaching the recorder's settings. */
    @Test
    public void drawerOpensSettingsPageAndFormatChangeReachesRecorder() {
        AudioRecActivity main = MainScreen.start();
        Intent intent = MainScreen.drawer(main, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        Context app = RuntimeEnvironment.getApplication();
        AtomicInteger changes = new AtomicInteger();
        // Counts ACTION_SETTINGS_CHANGED broadcasts. It is registered before any change is made,
        // so each choice below can add to the count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                changes.incrementAndGet();
            }
        }, new IntentFilter("ACTION_SETTINGS_CHANGED"));

        // ACTION_VIEW with a "page" extra opens that sub-screen: the fragment's screen key becomes
        // the page and the title becomes the recording section's title.
        intent.setAction(Intent.ACTION_VIEW).putExtra("page", "recording_page");
        SettingsActivity settings = open(intent);
        SettingsFragment fragment = fragment(settings);
        assertEquals("recording_page", fragment.getPreferenceScreen().getKey());
        assertEquals(app.getString(R.string.settings_recording), settings.getTitle().toString());

        // Each of the two choices is expected to send a change broadcast, which is why the count
        // must reach at least 2.
        choose((ListPreference) fragment.findPreference(key(R.string.sample_rate_key)), "22050");
        choose((ListPreference) fragment.findPreference(key(R.string.encoding_key)), "MP3");

        assertEquals("MP3", PreferenceManager.getDefaultSharedPreferences(app).getString(key(R.string.encoding_key), null));
        // The stored string must reach the registry as the int 22050, and build() must turn the
        // stored encoding into the MP3 value.
        assertEquals(22050, SettingsRegistry.getInstance().getAudioSettings().getSampleRateSetting().getValue());
        assertEquals("MP3", SettingsRegistry.getInstance().build().getEncoding().name());
        assertTrue(fragment.findPreference(key(R.string.bitrate_key)).isEnabled());
        assertTrue(changes.get() >= 2);
    }

    /** AMR keeps three sample rates and mono, and the earlier choices come back when leaving it. */
    @Test
    public void amrLimitsRatesAndChannelsAndRestoresThem() {
        SettingsActivity settings = open(new Intent());
        SettingsFragment fragment = fragment(settings);
        ListPreference rate = (ListPreference) fragment.findPreference(key(R.string.sample_rate_key));
        ListPreference channels = (ListPreference) fragment.findPreference(key(R.string.channel_config_key));
        ListPreference encoding = (ListPreference) fragment.findPreference(key(R.string.encoding_key));
        // Non-AMR values are picked first, so the test can check that they come back after AMR.
        choose(rate, "48000");
        choose(channels, "12");

        // Choosing AMR shrinks the rates to 3, forces 16000 Hz and channel value "16", disables
        // channels and bitrate, and the registry sees 16000 at once.
        choose(encoding, "AMR");
        assertEquals("AMR", encoding.getValue());
        assertEquals(3, rate.getEntryValues().length);
        assertEquals("16000", rate.getValue());
        assertEquals("16", channels.getValue());
        assertFalse(channels.isEnabled());
        assertFalse(fragment.findPreference(key(R.string.bitrate_key)).isEnabled());
        assertEquals(16000, SettingsRegistry.getInstance().getAudioSettings().getSampleRateSetting().getValue());

        // Going back to PCM restores the 6 rates, 48000 and "12", and empties the saved
        // LAST_SAMPLE_BEFORE_AMR value.
        choose(encoding, "PCM");
        assertEquals(6, rate.getEntryValues().length);
        assertEquals("48000", rate.getValue());
        assertEquals("12", channels.getValue());
        assertTrue(channels.isEnabled());
        assertEquals("", AppPreferences.getInstance().getString("LAST_SAMPLE_BEFORE_AMR", ""));
    }

    /** A tap on a preference row of the shown page, as the preference list handles it. */
    private static void tap(SettingsFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Finds the row by scanning the root adapter, because a row's position depends on
            // everything shown before it. The click position adds the list's header count, and the
            // test fails when the key is not on the page.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                MainScreen.idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The bitrate and gain dialogs store what is picked; 320 kbps is refused at 8000 Hz. */
    @Test
    public void bitrateAndGainDialogsStoreTheChoice() {
        SettingsActivity settings = open(new Intent(Intent.ACTION_VIEW).putExtra("page", "recording_page"));
        SettingsFragment fragment = fragment(settings);
        // MP3 comes first because bitrate is enabled only for encodings that use it.
        choose((ListPreference) fragment.findPreference(key(R.string.encoding_key)), "MP3");

        BitratePreferenceDialog bitrate = (BitratePreferenceDialog) fragment.findPreference(key(R.string.bitrate_key));
        tap(fragment, key(R.string.bitrate_key));
        ListView rates = bitrate.getDialog().findViewById(R.id.listView);
        // Builds the third entry's row and clicks it, which is expected to store "192".
        rates.getAdapter().getView(2, null, rates).performClick();
        MainScreen.idle();
        assertEquals("192", AppPreferences.getInstance().getString(key(R.string.bitrate_key), null));

        // At 8000 Hz the first entry, 320 kbps, is refused, so the stored bitrate stays "192".
        choose((ListPreference) fragment.findPreference(key(R.string.sample_rate_key)), "8000");
        tap(fragment, key(R.string.bitrate_key));
        // The second tap opens a new dialog, so its list is fetched again.
        rates = bitrate.getDialog().findViewById(R.id.listView);
        rates.getAdapter().getView(0, null, rates).performClick();
        MainScreen.idle();
        assertEquals("192", AppPreferences.getInstance().getString(key(R.string.bitrate_key), null));

        CustomGainDialogPreference gain = (CustomGainDialogPreference) fragment.findPreference(key(R.string.gain_key));
        tap(fragment, key(R.string.gain_key));
        ((SeekBar) gain.getDialog().findViewById(R.id.seekBar1)).setProgress(30);
        ((AlertDialog) gain.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        // Slider position 30 is expected to store a gain of 5.0. The value may be written with a
        // comma as decimal separator, which is swapped for a dot before parsing.
        assertEquals(5.0, Double.parseDouble(AppPreferences.getInstance().getString(key(R.string.gain_key), "").replace(',', '.')), 0.01);
    }

    /** The numbering scheme: names with reserved characters are refused, a good one updates the example name. */
    @Test
    public void numberingSchemeRefusesBadNamesAndShowsExample() {
        SettingsActivity settings = open(new Intent());
        SettingsFragment fragment = fragment(settings);
        NumberingSchemePreference scheme = (NumberingSchemePreference) fragment.findPreference(key(R.string.file_prefix_key));

        // A '/' in the name is refused with the wrong_filename toast.
        assertFalse(change(scheme, "a/b"));
        assertEquals(key(R.string.wrong_filename), ShadowToast.getTextOfLatestToast());
        // 300 NUL characters turned into 'x' make a name over the length limit, refused with its
        // own toast.
        assertFalse(change(scheme, new String(new char[300]).replace('\0', 'x')));
        assertEquals(key(R.string.filename_too_long), ShadowToast.getTextOfLatestToast());

        assertTrue(change(scheme, "Memo"));
        // The example summary must begin with the accepted prefix and end in ".wav", the extension
        // for the encoding in effect here.
        String example = fragment.findPreference(key(R.string.recording_name_key)).getSummary().toString();
        assertTrue(example, example.startsWith("Memo") && example.endsWith(".wav"));
    }

    /** Auto-play stays behind its purchase: unpaid, the shop sheet opens and the box stays unticked. */
    @Test
    public void autoPlayUnpaidOpensShopAndIsRefused() {
        SettingsActivity settings = open(new Intent());
        CheckBoxPreference autoPlay = (CheckBoxPreference) fragment(settings).findPreference(key(R.string.auto_play_key));

        // Does what a tap on the checkbox does: it is ticked only if the listener accepts.
        if (change(autoPlay, true)) autoPlay.setChecked(true);
        MainScreen.idle();

        assertFalse(autoPlay.isChecked());
        assertFalse(AppPreferences.getInstance().getBoolean(key(R.string.auto_play_key), false));
        // Being refused must leave the box unticked and nothing stored, and must show the shop
        // sheet, found by its tag "shop_sheet".
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("shop_sheet"));
    }

    /** An "AUDIO_REC_ERRORS" broadcast (as SettingsChecker sends it) shows the error dialog with its message. */
    @Test
    public void errorBroadcastShowsErrorDialog() {
        SettingsActivity settings = open(new Intent());
        Bundle bundle = new Bundle();
        bundle.putString("userMessage", "disk full");
        // The user message travels in the ERROR_CODE_BUNDLE bundle, and the dialog is shown under
        // the tag "dialog".
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("AUDIO_REC_ERRORS").putExtra("ERROR_CODE", 2).putExtra("ERROR_CODE_BUNDLE", bundle));
        MainScreen.idle();

        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertEquals("disk full", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    /** Two messages shown one after the other each keep their own kind and text when the screen is built again. */
    @Test
    public void messageDialogsKeepTheirOwnTextWhenTheScreenIsBuiltAgain() {
        AppHost.bindServices();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Two dialogs of different kinds are shown. After recreate, the first restored fragment
        // must still show the first text, so each fragment keeps its own kind and message.
        controller.get().showDialog(SettingsActivity.MessageDialogFragment.DialogType.DIALOG_INFO_ERROR, "disk full");
        controller.get().showDialog(SettingsActivity.MessageDialogFragment.DialogType.DIALOG_ID_INFO, "folder moved");
        MainScreen.idle();
        controller.recreate();
        MainScreen.idle();
        DialogFragment first = (DialogFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        AlertDialog shown = (AlertDialog) first.getDialog();
        assertEquals("disk full", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    /** The folder preference opens the picker; a folder chosen on the SD card brings the warning on return. */
    @Config(shadows = ShadowSdCardContext.class)
    @Test
    public void folderPreferenceOpensPickerAndWarnsForSdCard() {
        // ShadowSdCardContext, set by the test's config, supplies the SD-card folder returned
        // below as the pick.
        AppHost.bindServices();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        MainScreen.idle();
        SettingsActivity settings = controller.get();
        Preference dirs = fragment(settings).findPreference(key(R.string.dirs_key));
        // Calls the click listener directly instead of tapping a row.
        dirs.getOnPreferenceClickListener().onPreferenceClick(dirs);

        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(ARFileExplorerActivity.class.getName(), picker.getComponent().getClassName());
        // The default passed here is true, so the assertion holds only when the activity sets the
        // extra to false.
        assertFalse(picker.getBooleanExtra("SHOW_MOVE_FILES_DIALOG", true));

        // The activity is stopped before the result arrives, as when the picker covers it; the
        // SD-card warning must appear once it resumes.
        controller.pause().stop();
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", ShadowSdCardContext.sdCard().getAbsolutePath()));
        controller.restart().start().resume();
        MainScreen.idle();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("warningDialogSd"));
    }

    /** Back from the theme screen with another theme, settings and then the main screen are built again. */
    @Test
    public void themeChangeRecreatesSettingsAndMainScreen() {
        // The main screen needs WorkManager running before it is built.
        MainScreen.startWorkManager();
        AppHost.bindServices();
        ActivityController<AudioRecActivity> main = Robolectric.buildActivity(AudioRecActivity.class).setup();
        MainScreen.idle();
        Intent intent = MainScreen.drawer(main.get(), R.id.nav_settings);
        // The main screen is stopped as when settings covers it, so it can be restarted at the
        // end.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        MainScreen.idle();
        SettingsFragment fragment = fragment(settings.get());
        // The theme_page entry starts the theme screen; its intent is taken and the theme activity
        // is built from it.
        fragment.findPreference("theme_page").performClick(fragment.getPreferenceScreen());
        Intent themes = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause().stop();
        ActivityController<ChangeThemeActivity> theme = Robolectric.buildActivity(ChangeThemeActivity.class, themes).setup();
        theme.get().findViewById(R.id.dark).performClick();
        MainScreen.idle();
        theme.pause().stop().destroy();

        SettingsActivity before = settings.get();
        // After the theme change, restarting settings must produce a new instance with its
        // fragment attached again.
        settings.restart().start().resume();
        MainScreen.idle();
        assertNotSame(before, settings.get());
        assertNotNull(fragment(settings.get()));
        settings.pause().stop().destroy();
        AudioRecActivity first = main.get();
        // The main screen must be rebuilt too. The new instance must still have its two tabs, and
        // the second tab must show the player page.
        main.restart().start().resume();
        MainScreen.idle();

        AudioRecActivity recreated = main.get();
        assertNotSame(first, recreated);
        TabLayout tabs = recreated.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        tabs.getTabAt(1).view.performClick();
        MainScreen.idle();
        assertEquals(1, ((ViewPager) recreated.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(recreated.getPlayerFragment().requireView().isShown());
    }
}
