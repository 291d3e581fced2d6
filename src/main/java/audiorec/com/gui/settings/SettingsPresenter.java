/*
 * Runs a recording settings screen. setupPreferences finds each preference in the fragment and
 * sets the starting state of dependent options: encoding limits, mic tuning, the example file name
 * and the recordings folder. It then attaches one shared PreferenceChangeListener that dispatches
 * on the preference key and can refuse a change by returning false. Turning auto-play on needs an
 * active ShopEntitlement. Without one, a shop sheet opens and awaitingPurchase is set, and
 * EntitlementListener, registered with the BillingManager, ticks the box once a purchase update
 * arrives. setupPreferences must run before onStart, because it creates the media connection that
 * onStart and onStop use.
 */
package audiorec.com.gui.settings;

import app.audio.AudioSettings;
import app.audio.Analytics;
import app.audio.StorageUtils;
import app.drawer.ActivityPresenter;
import app.drawer.PresenterActivity;
import app.media.MediaBrowserHelper;
import app.cloud.CloudProvider;
import app.cloud.CloudProvidersApi;
import app.shop.BillingManager;
import app.shop.BillingUpdatesListener;
import app.shop.ShopBottomSheet;
import recordpath.PathProviderHolder;
import recordpath.FileNaming;
import entitlements.Entitlement;
import entitlements.ShopEntitlement;
import dialogs.CloudDialogFragment;
import core.AppContext;
import preferences.AppPreferences;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity;
import audiorec.com.gui.playback.service.MusicService;
import audiorec.com.gui.recordings.fileExplorer.ARFileExplorerActivity;

import com.audioRec.R;

import java.util.List;

/**
 * Presenter bound to a PresenterActivity through ActivityPresenter; the SettingsFragment it
 * configures is passed in as a parameter named activity.
 */
class SettingsPresenter extends ActivityPresenter<PresenterActivity> {

    /**
     * Stays null until setupPreferences creates it; onStart connects it, onStop disconnects it,
     * and onAutoPlayChanged reads its transport controls.
     */
    private MediaBrowserHelper mediaServiceConnection;
    /**
     * Registered with purchaseManager in setupPreferences and removed in onDestroy, so billing
     * updates stop reaching the checkbox once the screen is destroyed.
     */
    private EntitlementListener autoPlayListener;
    private final BillingManager purchaseManager;
    /**
     * Set to true only when the shop sheet is shown for auto-play; EntitlementListener clears it
     * on the first update that contains a ShopEntitlement.
     */
    private boolean awaitingPurchase;

    SettingsPresenter(PresenterActivity activity, BillingManager purchaseManager) {
        super(activity);
        this.purchaseManager = purchaseManager;
    }

    /**
     * Takes newValue rather than the stored value because Android calls change listeners before
     * the new value is saved. Bitrate is enabled only for "MP3", and gain depends on
     * AudioSettings. AMR limits sample rates to the first three entries and forces mono, saving
     * the earlier choices in AppPreferences. Any other encoding restores the full lists and the
     * saved values. Example: rate "44100" while switching to AMR saves "44100" and selects the
     * third entry; switching on to MP3 restores "44100".
     */
    private void updateEncodingOptions(ListPreference encoding, SettingsFragment activity, String newValue) {

        Preference bitrate = activity.findPreference(activity.getString(R.string.bitrate_key));
        bitrate.setEnabled(TextUtils.equals("MP3", newValue));

        Preference gain = activity.findPreference(activity.getString(R.string.gain_key));
        gain.setEnabled(AudioSettings.isFormatNameSupported(newValue));

        final String[] sampleRateValues = activity.getResources()
                .getStringArray(R.array.sampleRateValues);
        final String[] sampleRateKeys = activity.getResources()
                .getStringArray(R.array.sampleRateKeys);
        final String[] channelConfigValues = activity.getResources()
                .getStringArray(R.array.channelConfigValues);

        ListPreference sampleRate = (ListPreference) activity
                .findPreference(activity.getString(R.string.sample_rate_key));

        ListPreference channelConfig = (ListPreference) activity
                .findPreference(activity.getString(R.string.channel_config_key));

        // The AMR branch assumes the sample-rate arrays hold at least three entries, since it
        // reads indices 0 to 2 directly.
        if (TextUtils.equals(newValue, "AMR")) {
            String[] targetSampleRateValues = {
                    sampleRateValues[0], sampleRateValues[1],
                    sampleRateValues[2]
            };

            String[] targetSampleRateKeys = {
                    sampleRateKeys[0], sampleRateKeys[1],
                    sampleRateKeys[2]
            };

            sampleRate.setEntryValues(targetSampleRateValues);
            sampleRate.setEntries(targetSampleRateKeys);

            // Only rates above 16000 are backed up and replaced; a stored 8000 stays as it is and
            // leaves no backup.
            if (Integer.valueOf(sampleRate.getValue()) > 16000) {
                AppPreferences.getInstance().putString("LAST_SAMPLE_BEFORE_AMR", sampleRate.getValue());
                sampleRate.setValue(targetSampleRateValues[2]);
            }

            // The stored channel setting is an AudioFormat constant, so toChannelCount turns it
            // into a count before testing for more than one channel.
            if (AudioSettings.toChannelCount(Integer.parseInt(channelConfig.getValue())) > 1) {
                AppPreferences.getInstance().putString("STEREO_BEFORE_AMR",
                        channelConfig.getValue());

                channelConfig.setValue(channelConfigValues[0]);
            }

            // Channel choice stays locked while AMR is selected and is unlocked again only in the
            // else branch.
            channelConfig.setEnabled(false);

        } else {

            sampleRate.setEntryValues(sampleRateValues);
            sampleRate.setEntries(sampleRateKeys);

            // An empty string stands for "no backup", so the full lists are shown but the current
            // value is kept.
            String backup = AppPreferences.getInstance().getString("LAST_SAMPLE_BEFORE_AMR", "");

            if (!TextUtils.isEmpty(backup)) {
                sampleRate.setValue(backup);
                // Removing the backup right after restoring it means a later switch between two
                // non-AMR encodings does not reset the user's newer choice.
                AppPreferences.getInstance().remove("LAST_SAMPLE_BEFORE_AMR");
            }

            backup = AppPreferences.getInstance().getString("STEREO_BEFORE_AMR", "");

            if (!TextUtils.isEmpty(backup)) {
                channelConfig.setValue(backup);
                AppPreferences.getInstance().remove("STEREO_BEFORE_AMR");
            }

            channelConfig.setEnabled(true);
        }
    }

    /**
     * Used at setup with the stored value; later changes go through onAudioSourceChanged with the
     * new value, since the stored one is not yet updated then.
     */
    private void updateMicTuningEnabled(ListPreference listPreference, SettingsFragment activity) {
        int source = Integer.parseInt(listPreference.getValue());
        boolean enabled = MediaRecorder.AudioSource.MIC == source;
        Preference micTuning = activity.findPreference(activity.getString(R.string.mic_tuning_key));
        micTuning.setEnabled(enabled);
    }

    /**
     * Extension rule: "PCM", ignoring case, gives .wav, exactly "AMR" gives .3gp, and anything
     * else gives .mp4, so "MP3" shows .mp4. A missing encoding setting counts as "PCM".
     */
    private void updateRecordingNameSummary(Preference preference, SettingsFragment activity) {

        final String encoding = AppPreferences.getInstance().getString(
                activity.getString(R.string.encoding_key), "PCM");

        final String extension;

        if ("PCM".equalsIgnoreCase(encoding)) {
            extension = ".wav";
        } else if ("AMR".equals(encoding)) {
            extension = ".3gp";
        } else {
            extension = ".mp4";
        }

        final String name = FileNaming.INSTANCE.generateFileName(getActivity()) + extension;

        preference.setSummary(name);
    }

    /**
     * With an active provider, this opens the auto-upload screen for that provider's id; otherwise
     * it shows the cloud setup dialog. Returning false reports the click as not consumed.
     */
    private boolean onCloudProviderClick(SettingsFragment activity, Preference preference) {

        CloudProvider cloudProvider = CloudProvidersApi.getActiveProvider(getActivity());

        if (cloudProvider != null) {
            Intent intent = new Intent(activity.getActivity(), AutoUploadToCloudActivity.class);
            intent.putExtra("cloud_id", cloudProvider.getProviderId());
            activity.getActivity().startActivity(intent);
        } else {
            new CloudDialogFragment().show(((PresenterActivity) activity.getActivity()).getSupportFragmentManager(),
                    "cloud_dialog_fragment");
        }

        return false;
    }

    /**
     * Started from the fragment with request code 4, so the result comes back to the fragment, not
     * to the hosting activity.
     */
    private static boolean openFileExplorer(SettingsFragment activity, Preference preference) {
        Intent intent = new Intent(activity.getActivity(), ARFileExplorerActivity.class);
        // do not show "Move files" dialog
        intent.putExtra("SHOW_MOVE_FILES_DIALOG", false);
        activity.startActivityForResult(intent, 4);
        return false;
    }

    /**
     * When external storage is not mounted, the preference is disabled, but the summary still
     * shows the path and the click listener is still attached.
     */
    private void setupDirsPreference(Preference preference, SettingsFragment activity) {

        if (!StorageUtils.isExternalStorageMounted()) {
            preference.setEnabled(false);
        }

        preference.setSummary(PathProviderHolder.getInstance()
                .getRecordingDir(getActivity())
                .getAbsolutePath());

        preference.setOnPreferenceClickListener(preference1 -> {
            return openFileExplorer(activity, preference1);
        });
    }

    /**
     * Looks up the preference by the literal key and does nothing if it is absent; the summary
     * shows the active provider's name, or the "tap to enable" text when there is none.
     */
    void updateCloudProviderSummary(SettingsFragment activity) {
        Preference cloudProviderPref = activity.findPreference("cloud_provider_key");
        if (cloudProviderPref != null) {
            CloudProvider cloudProvider = CloudProvidersApi.getActiveProvider(getActivity());
            cloudProviderPref.setSummary(cloudProvider != null ? cloudProvider.name :
                    activity.getString(R.string.tap_to_enable));
        }
    }

    @Override
    public void onDestroy() {
        // Removing the same instance that was added keeps the purchase manager from calling back
        // into a destroyed screen's checkbox.
        purchaseManager.removeListener(autoPlayListener);
    }

    @Override
    public void onStart() {
        // Dereferences mediaServiceConnection, which is non-null only after setupPreferences has
        // run.
        mediaServiceConnection.connect();
    }

    @Override
    public void onStop() {
        mediaServiceConnection.disconnect();
    }

    void setupPreferences(SettingsFragment activity) {
        // Created first, so that onStart, which follows setup in the lifecycle, has a connection
        // to open.
        mediaServiceConnection = new MediaBrowserHelper(getActivity(), MusicService.class);

        PreferenceChangeListener prefChangeListener = new PreferenceChangeListener(activity);

        // The checkbox is captured here so that a completed purchase can tick it later, outside
        // any change callback.
        autoPlayListener = new EntitlementListener(
                (CheckBoxPreference) activity.findPreference(activity.getString(R.string.auto_play_key)));

        purchaseManager.addListener(autoPlayListener);

        Preference preference =
                activity.findPreference(activity.getString(R.string.dirs_key));
        // Only the folder preference is null-checked; every other lookup below assumes its key
        // exists in the layout and would throw if one were missing.
        if (preference != null) {
            setupDirsPreference(preference, activity);
        }

        ListPreference encoding = (ListPreference) activity.findPreference(
                activity.getString(R.string.encoding_key));
        // Applies the AMR restrictions at launch, based on the saved encoding, before any change
        // happens.
        updateEncodingOptions(encoding, activity, encoding.getValue());

        ListPreference audioSource = (ListPreference) activity.findPreference(
                activity.getString(R.string.audio_source_key));

        updateMicTuningEnabled(audioSource, activity);

        updateRecordingNameSummary(
                activity.findPreference(activity.getString(R.string.recording_name_key)),
                activity);

        // The cloud preference is wired with a click listener, not the change listener, because
        // tapping it opens a screen or dialog instead of editing a value.
        activity.findPreference("cloud_provider_key")
                .setOnPreferenceClickListener(preference1 -> onCloudProviderClick(activity, preference1));

        // Every watched preference reports its changes to the one PreferenceChangeListener.
        audioSource.setOnPreferenceChangeListener(prefChangeListener);

        encoding.setOnPreferenceChangeListener(prefChangeListener);

        Preference channelConfig = activity.findPreference(
                activity.getString(R.string.channel_config_key));
        channelConfig.setOnPreferenceChangeListener(prefChangeListener);

        Preference autoPlay = activity.findPreference(activity.getString(R.string.auto_play_key));
        autoPlay.setOnPreferenceChangeListener(prefChangeListener);

        // setup file naming listener to update name example immediately
        Preference useDateAsName = activity.findPreference(
                activity.getString(R.string.use_date_as_name_key));
        useDateAsName.setOnPreferenceChangeListener(prefChangeListener);
        Preference use24Format = activity.findPreference(
                activity.getString(R.string.use_24_hours_format_key));
        use24Format.setOnPreferenceChangeListener(prefChangeListener);
        Preference numberingScheme = activity.findPreference(
                activity.getString(R.string.file_prefix_key));
        numberingScheme.setOnPreferenceChangeListener(prefChangeListener);
        Preference dateFormat = activity.findPreference(activity.getString(R.string.date_format_key));
        dateFormat.setOnPreferenceChangeListener(prefChangeListener);

        Preference forwardDuration = activity.findPreference(
                activity.getString(R.string.forward_duration_key));
        forwardDuration.setOnPreferenceChangeListener(prefChangeListener);

        Preference rewindDuration = activity.findPreference(
                activity.getString(R.string.rewind_duration_key));
        rewindDuration.setOnPreferenceChangeListener(prefChangeListener);
    }

    /**
     * Its return value decides whether Android saves the new value: false leaves the preference
     * unchanged. One instance serves every watched key, and the key picks the handler.
     */
    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        private final SettingsFragment activity;

        private void onAudioSourceChanged(Integer value) {
            // Compares against the new value because the stored value still holds the previous
            // source at this point.
            activity.findPreference(activity.getString(R.string.mic_tuning_key)).setEnabled(
                    value == MediaRecorder.AudioSource.MIC);
        }

        /**
         * Enabling auto-play without an active ShopEntitlement opens the shop sheet for that item
         * and refuses the change, so the box stays unticked until EntitlementListener ticks it.
         * Disabling, or enabling with the entitlement, is accepted and sets the player's repeat
         * mode.
         */
        private boolean onAutoPlayChanged(Boolean autoPlayEnabled) {

            boolean billingPaid;

            Entitlement entitlement =
                    purchaseManager.getSkuItemByClass(ShopEntitlement.class);

            // A missing entitlement counts as unpaid, the same as an inactive one.
            billingPaid = entitlement != null && entitlement.isActive();

            if (autoPlayEnabled.booleanValue() && !billingPaid) {

                ShopBottomSheet bottomSheet = new ShopBottomSheet();

                Bundle args = new Bundle();
                args.putString("item_id", purchaseManager.getSkuItemByClass(ShopEntitlement.class).getItemId());
                bottomSheet.setArguments(args);

                bottomSheet.show(getActivity().getSupportFragmentManager(), "shop_sheet");

                // Marks that a purchase was started from this screen, so only the next
                // ShopEntitlement update ticks the checkbox.
                awaitingPurchase = true;

                return false;
            } else {
                MediaControllerCompat.TransportControls mediaController =
                        mediaServiceConnection.getTransportControls();

                // The controller is absent while the service is not connected. The change is still
                // accepted, but no repeat mode is set. Turning auto-play off stops the repeat.
                if (null != mediaController) {
                    mediaController.setRepeatMode(autoPlayEnabled
                            ? PlaybackStateCompat.REPEAT_MODE_ALL : PlaybackStateCompat.REPEAT_MODE_NONE);
                }

                return true;
            }

        }

        /**
         * Shows a warning only for CHANNEL_IN_STEREO; the change is always accepted, because
         * onPreferenceChange falls through to return true.
         */
        private void onChannelConfigChanged(Integer value) {
            if (value == AudioFormat.CHANNEL_IN_STEREO) {
                Toast.makeText(activity.getActivity(), activity.getString(
                        R.string.stereo_check_message), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Searches qualityValues for newValue and shows the entry with the same index in
         * qualityKeys as the summary. Example: if newValue equals qualityValues[1], the summary
         * becomes qualityKeys[1]. With no match, index stays -1 and the summary is left alone. The
         * change is always accepted.
         */
        private void onEncodingChanged(Preference preference, String newValue) {

            int index = -1;

            String[] qualityValues = activity.getResources()
                    .getStringArray(R.array.qualityValues);

            String[] qualityKeys = activity.getResources().getStringArray(R.array.qualityKeys);

            for (int i = 0; i < qualityValues.length; i++) {
                if (TextUtils.equals(qualityValues[i], newValue)) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                preference.setSummary(qualityKeys[index]);
            }

            // Passes the new value so that bitrate, gain, sample rate and channel limits follow
            // the encoding being chosen, not the stored one.
            updateEncodingOptions((ListPreference) preference, activity, newValue);

            if (TextUtils.equals("AMR", newValue)) {
                Toast.makeText(activity.getActivity(), activity.getString(
                        R.string.encoding_amr_check_message),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The value is parsed only for the summary. Example: "10" shows a 10-second step, while a
         * non-numeric string logs the error and shows the default step. The new value is still
         * saved, because the caller returns true.
         */
        private void onForwardDurationChanged(Preference preference, Object newValue) {

            final int forwardStepDefault = Integer.parseInt(
                    activity.getString(R.string.forward_step_duration_default_value));

            int forwardStep = forwardStepDefault;

            try {
                forwardStep = Integer.parseInt((String) newValue);
            } catch (NumberFormatException nfe) {
                Log.e("SettingsActivity", nfe.getMessage(), nfe);
            }

            preference.setSummary(activity.getString(R.string.step_in_seconds, forwardStep));
        }

        /**
         * Only the prefix key is validated: invalid characters or excessive length show a toast
         * and refuse the change. It then rebuilds the example name, using newValue for the key
         * being changed and the current stored state for the other three, because Android has not
         * yet saved the new value.
         */
        private boolean onFileNamingChanged(Preference preference, Object newValue) {
            if (preference.getKey().equals(activity.getString(R.string.file_prefix_key))) {
                if (!Analytics.isValidFileName(newValue.toString())) {
                    Toast.makeText(activity.getActivity(), activity.getActivity().getApplicationContext().getString(
                            R.string.wrong_filename), Toast.LENGTH_LONG).show();

                    return false;
                } else if (!Analytics.isFileNameLengthValid(newValue.toString())) {
                    Toast.makeText(activity.getActivity(), activity.getString(
                            R.string.filename_too_long), Toast.LENGTH_LONG).show();

                    return false;
                }
            }

            Preference useDateAsName = activity.findPreference(
                    activity.getString(R.string.use_date_as_name_key));
            Preference use24Format = activity.findPreference(
                    activity.getString(R.string.use_24_hours_format_key));
            Preference nameFormat = activity.findPreference(
                    activity.getString(R.string.file_prefix_key));

            DateFormatListPreference dateFormat = (DateFormatListPreference) activity.findPreference(
                    activity.getString(R.string.date_format_key));

            // Each of the four values is chosen the same way, so the preview reflects the pending
            // edit together with the unchanged settings.
            final boolean useDate = preference.getKey().equals(
                    activity.getString(R.string.use_date_as_name_key))
                    ? (Boolean) newValue
                    : ((CheckBoxPreference) useDateAsName).isChecked();

            final boolean use24Hour =
                    preference.getKey().equals(activity.getString(R.string.use_24_hours_format_key))
                            ? (Boolean) newValue
                            : ((CheckBoxPreference) use24Format).isChecked();

            final String scheme =
                    preference.getKey().equals(activity.getString(R.string.file_prefix_key))
                            ? newValue.toString()
                            : ((NumberingSchemePreference) nameFormat).getText();

            final String dateFormatValue =
                    preference.getKey().equals(activity.getString(R.string.date_format_key))
                            ? newValue.toString()
                            : dateFormat.getValue();

            // Uses the same extension mapping as updateRecordingNameSummary, so the preview
            // matches the summary shown at setup.
            final String encoding = AppPreferences.getInstance().getString(
                    AppContext.context.getString(R.string.encoding_key), "PCM");

            final String extension;

            if ("PCM".equalsIgnoreCase(encoding)) {
                extension = ".wav";
            } else if ("AMR".equals(encoding)) {
                extension = ".3gp";
            } else {
                extension = ".mp4";
            }

            final String name = FileNaming.INSTANCE.buildName(getActivity(),
                    useDate,
                    use24Hour,
                    scheme,
                    dateFormatValue) + extension;

            activity.findPreference(activity.getString(R.string.recording_name_key))
                    .setSummary(name);

            // Reached only after validation passes, so the naming change is saved.
            return true;
        }

        private void onRewindDurationChanged(Preference preference, Object newValue) {

            final int rewindStepDefault = Integer.parseInt(
                    activity.getString(R.string.rewind_step_duration_default_value));

            int rewindStep = rewindStepDefault;

            try {
                rewindStep = Integer.parseInt((String) newValue);
            } catch (NumberFormatException nfe) {
                Log.e("SettingsActivity", nfe.getMessage(), nfe);
            }

            preference.setSummary(activity.getString(R.string.step_in_seconds, rewindStep));
        }

        /**
         * Encoding, channel and audio-source changes are always accepted, while file naming and
         * auto-play return their handlers' verdicts.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.i("SettingsViewController", "onPrefChange");

            if (TextUtils.equals(preference.getKey(), activity.getString(R.string.encoding_key))) {
                onEncodingChanged(preference, (String) newValue);
            } else if (TextUtils.equals(preference.getKey(), activity.getString(
                    R.string.channel_config_key))) {
                onChannelConfigChanged(Integer.valueOf((String) newValue));
            } else if (preference.getKey().equals(activity.getString(R.string.use_date_as_name_key))
                    || preference.getKey().equals(
                    activity.getString(R.string.use_24_hours_format_key))
                    || preference.getKey().equals(activity.getString(R.string.file_prefix_key))
                    || preference.getKey().equals(activity.getString(R.string.date_format_key))) {

                return onFileNamingChanged(preference, newValue);
            } else if (TextUtils.equals(preference.getKey(),
                    activity.getString(R.string.audio_source_key))) {
                onAudioSourceChanged(Integer.valueOf((String) newValue));

            } else if (TextUtils.equals(preference.getKey(), activity.getString(R.string.auto_play_key))) {

                return onAutoPlayChanged((Boolean) newValue);
            }

            // A second, separate chain; keys handled above do not match here, and forward and
            // rewind changes reach the final return true.
            if (TextUtils.equals(preference.getKey(),
                    activity.getString(R.string.forward_duration_key))) {
                onForwardDurationChanged(preference, newValue);
            } else if (TextUtils.equals(preference.getKey(),
                    activity.getString(R.string.rewind_duration_key))) {
                onRewindDurationChanged(preference, newValue);
            }

            return true;
        }

        /**
         * Keeps the fragment for key lookups, resources and toasts in every handler.
         */
        private PreferenceChangeListener(SettingsFragment activity) {
            this.activity = activity;
        }
    }

    /**
     * Does nothing unless awaitingPurchase is set, so billing updates unrelated to the auto-play
     * prompt leave the checkbox alone.
     */
    private class EntitlementListener implements BillingUpdatesListener {

        private final CheckBoxPreference checkBox;

        EntitlementListener(CheckBoxPreference checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public void onSkuItemsChanged(List<? extends Entitlement> entitlements) {

            if (awaitingPurchase) {
                // The first ShopEntitlement found ends the wait even if it is inactive; the
                // checkbox is ticked only when it is active, and any later entries are not
                // examined.
                for (int i = 0; i < entitlements.size(); i++) {

                    Entitlement entitlement = entitlements.get(i);

                    if (entitlement instanceof ShopEntitlement) {
                        awaitingPurchase = false;

                        if (entitlement.isActive()) {
                            checkBox.setChecked(true);
                        }

                        return;
                    }
                }
            }
        }
    }
}
