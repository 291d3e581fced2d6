/*
 * Builds a bottom-sheet panel of recording options and saves each choice to AppPreferences as soon
 * as the user changes it. onCreateView reads preference keys, defaults and the parallel entry and
 * value arrays from resources, inflates the layout, and then wires each row in turn. Spinner and
 * stereo changes send a local ACTION_SETTINGS_CHANGED broadcast, while the effect switches only
 * save a boolean. Choosing AMR cuts the sample rates to the first three, forces mono and disables
 * bitrate. The earlier channel config and sample rate are parked under two extra keys, then
 * restored and deleted when a non-AMR format is chosen.
 */
package app.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import com.audioRec.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import fonts.AppFonts;
import preferences.AppPreferences;
import app.recording.ui.FullHeightBottomSheet;
import app.audio.AudioSettings;
import utils.Utils;

public class AudioSettingsFragment extends FullHeightBottomSheet {

	/**
	 * Root of the inflated sheet; it stays null until onCreateView runs, so getContentView returns
	 * null before that.
	 */
	private View mBottomSheetView;

	/**
	 * Preference keys and defaults come from string resources in onCreateView, and the listeners
	 * use them later, so they are set before any setup method runs.
	 */
	private String mChannelConfigKey;
	private String mEncodingKey;
	private String mSampleRateKey;
	private String mBitrateKey;
	private String mSamplingRateDefaultValue;
	private String mBitrateDefaultValue;
	/**
	 * Entry and value arrays are parallel: one spinner position indexes both, so the label shown
	 * at position 2 is saved as the value at index 2.
	 */
	private String[] mSampleRateValues;
	private String[] mBitrateEntries;
	private String[] mBitrateValues;
	private String[] mSampleRateEntries;

	@Override
	public View getContentView() {
		return mBottomSheetView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mChannelConfigKey = getString(R.string.channel_config_key);
		mEncodingKey = getString(R.string.encoding_key);
		mSampleRateKey = getString(R.string.sample_rate_key);
		mBitrateKey = getString(R.string.bitrate_key);
		mSamplingRateDefaultValue = getString(R.string.sampleRateDefaultValue);
		mBitrateDefaultValue = getString(R.string.bitrateDefaultValue);
		mSampleRateValues = getResources().getStringArray(R.array.sampleRateValues);
		mSampleRateEntries = getResources().getStringArray(R.array.sampleRateKeys);
		mBitrateEntries = getResources().getStringArray(R.array.bitrateEntries);
		mBitrateValues = getResources().getStringArray(R.array.bitrateValues);

		mBottomSheetView = View.inflate(getContext(), R.layout.bottom_sheet_layout, null);
		TextView bottom_sheet_title = mBottomSheetView
				.findViewById(R.id.bottom_sheet_title);
		bottom_sheet_title.setTypeface(AppFonts.typeface);

		// Order matters here: the format spinner's listener casts and refills the sample rate
		// spinner's adapter, which setupSampleRateSpinner installs earlier.
		setupGainLayout(mBottomSheetView);
		setupNoiseRemoval(mBottomSheetView);
		setupEchoRemoval(mBottomSheetView);
		setupStereoSwitch(mBottomSheetView);
		setupSampleRateSpinner(mBottomSheetView);
		setupAutomaticGainControl(mBottomSheetView);
		setupAudioFormatSpinner(mBottomSheetView);
		setupBitrateSpinner(mBottomSheetView);
		return mBottomSheetView;
	}

	private void setupGainLayout(View view) {
		final View gainLayout = view.findViewById(R.id.gain_layout);
		// The row starts enabled only when AudioSettings reports the format available. The click
		// is gated separately on the selected state, which updateFormatDependentViews sets to
		// false for AMR and to true for every other format.
		gainLayout.setEnabled(AudioSettings.isFormatAvailable());

		gainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!gainLayout.isSelected())
					return;
				// Asks another component to show a dialog through a local broadcast; the receiver
				// matches on the numeric dialog_type.
				Intent intent = new Intent("AUDIO_REC_DIALOG");
				intent.putExtra("dialog_type", 1236);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}
		});
	}

	/**
	 * Setups the acoustic echo cancelling button. It enables it if device
	 * supports it and tries to read a previous state from settings file.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private void setupEchoRemoval(View layoutView) {
		View echoLayout = layoutView.findViewById(R.id.remove_echo_layout);
		final Switch echoSwitch = echoLayout
				.findViewById(R.id.echo_switch);

		// The stored state is applied before the listener is attached, so restoring it does not
		// write back to preferences.
		echoSwitch.setChecked(AppPreferences.getInstance().getBoolean("ECHO_REMOVAL_KEY", false));

		// When the device lacks the effect, the switch is disabled, the row stays unselected and
		// the not-supported text is shown; the saved checked state is still displayed.
		boolean isAvailable = AcousticEchoCanceler.isAvailable();
		echoLayout.setSelected(isAvailable);
		echoSwitch.setEnabled(isAvailable);
		layoutView.findViewById(R.id.echo_not_supported_text).setVisibility(
				isAvailable ? View.GONE : View.VISIBLE);

		echoSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppPreferences.getInstance(getContext()).putBoolean("ECHO_REMOVAL_KEY",
								isChecked);
					}
				});
	}

	/**
	 * Setups the noise suppressor button. It enables it if device supports it
	 * and tries to read a previous state from settings file.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private void setupNoiseRemoval(View layoutView) {
		View noiseLayout = layoutView.findViewById(R.id.remove_noise_layout);
		final Switch noiseSwitch = noiseLayout
				.findViewById(R.id.noise_switch);

		noiseSwitch.setChecked(AppPreferences.getInstance().getBoolean("NOISE_REMOVAL_KEY",	false));

		// Noise suppression uses the same availability gating as echo removal.
		boolean isAvailable = NoiseSuppressor.isAvailable();
		noiseLayout.setSelected(isAvailable);
		noiseSwitch.setEnabled(isAvailable);
		layoutView.findViewById(R.id.noise_not_supported_text).setVisibility(
				isAvailable ? View.GONE : View.VISIBLE);

		noiseSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppPreferences.getInstance().putBoolean("NOISE_REMOVAL_KEY", isChecked);
					}
				});
	}

	private void setupSampleRateSpinner(View view) {
		final Context context = getContext();
		String sampleRate = AppPreferences.getInstance(context).getString(mSampleRateKey,
				mSamplingRateDefaultValue);
		// Position of the stored value in mSampleRateValues; the spinner shows the label from
		// mSampleRateEntries at that same position.
		int sampleRatePosition = Utils.indexOf(mSampleRateValues, sampleRate);

		Spinner sampleRateSpinner = view
				.findViewById(R.id.sample_rate_spinner);
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(
				getContext(), R.layout.sample_rate_spinner_textview, new ArrayList<CharSequence>(
						Arrays.asList(mSampleRateEntries)));
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sampleRateSpinner.setAdapter(spinnerAdapter);
		sampleRateSpinner.setSelection(sampleRatePosition);

		// With AMR only the first three labels remain, so positions 0 to 2 still map onto the
		// first three values in onItemSelected.
		if (AudioSettings.isAmrFormat(getActivity())) {
			String[] amrSampleRateEntries = { mSampleRateEntries[0],
					mSampleRateEntries[1],
					mSampleRateEntries[2] };
			spinnerAdapter.clear();
			spinnerAdapter.addAll(amrSampleRateEntries);
		}

		sampleRateSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// pos indexes the full value array. This also holds in AMR mode, because
						// the shortened list keeps the first three entries in their original
						// order.
						String keyItem = mSampleRateValues[pos];
						AppPreferences.getInstance().getString(
								getContext().getString(R.string.bitrate_key),
								getContext().getString(R.string.bitrateDefaultValue));
						// Saves the new rate and broadcasts it so that listeners reload the
						// settings.
						AppPreferences.getInstance().putString(mSampleRateKey, keyItem);
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_SETTINGS_CHANGED"));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing
					}
				});

	}

	private void setupStereoSwitch(View view) {
		final View stereoLayout = view.findViewById(R.id.stereo_layout);
		Resources res = getContext().getResources();
		// Index 0 of channelConfigValues is written for mono and index 1 for stereo; the switch
		// only ever saves these two strings.
		final String mono = res.getStringArray(R.array.channelConfigValues)[0];
		final String stereo = res.getStringArray(R.array.channelConfigValues)[1];

		final Switch stereoSwitch = view
				.findViewById(R.id.stereo_switch);

		// AMR deselects the stereo row and disables its switch. The checked state is applied
		// before the listener is attached, so setup writes nothing and sends no broadcast.
		stereoLayout.setSelected(!AudioSettings.isAmrFormat(getActivity()));
		stereoSwitch.setEnabled(!AudioSettings.isAmrFormat(getActivity()));

		stereoSwitch.setChecked(AudioSettings.isStereo(getActivity()) && stereoLayout.isEnabled());
		stereoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppPreferences.getInstance().putString(mChannelConfigKey, isChecked ? stereo
						: mono);
				Intent intent = new Intent("ACTION_SETTINGS_CHANGED");
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
			}

		});
	}

	private void setupAutomaticGainControl(View layoutView) {
		final Switch agcSwitch = layoutView
				.findViewById(R.id.agc_switch);

		agcSwitch.setChecked(AppPreferences.getInstance().getBoolean("AUTOMATIC_GAIN_CONTROL_KEY",
				false));

		// AGC availability only enables the switch and toggles the not-supported text; unlike echo
		// and noise, no row's selected state changes here.
		boolean isAvailable = AutomaticGainControl.isAvailable();
		agcSwitch.setEnabled(isAvailable);
		layoutView.findViewById(R.id.agc_not_supported_text).setVisibility(
				isAvailable ? View.GONE : View.VISIBLE);

		agcSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppPreferences.getInstance().putBoolean("AUTOMATIC_GAIN_CONTROL_KEY",
								isChecked);
					}
				});
	}

	/** Setups the audio format spinner widget. */
	private void setupAudioFormatSpinner(final View parentView) {
		View layoutView = parentView.findViewById(R.id.audioFormat_layout);

		final String[] qualityValues = getContext().getResources().getStringArray(R.array.qualityValues);
		// The stored encoding, or empty when there is none. With no match the loop leaves index 0,
		// so the first quality is shown.
		String quality = AppPreferences.getInstance().getString(mEncodingKey, "");
		int selectedIndex = 0;
		for (int i = 0; i < qualityValues.length; i++) {
			if (TextUtils.equals(qualityValues[i], quality)) {
				selectedIndex = i;
				break;
			}
		}
		final Spinner spinner = layoutView
				.findViewById(R.id.audioFormat_spinner);
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter
				.createFromResource(getContext(), R.array.qualityKeys,
						R.layout.sample_rate_spinner_textview);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(selectedIndex);
		// Android normally reports the initial selection once the spinner is laid out, so this
		// listener also runs when the sheet opens and applies the format-dependent state.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int pos, long id) {
				// qualityValues parallels the qualityKeys labels, so pos maps a label to its
				// stored format string. The dependent views are updated before the new encoding is
				// saved.
				String encodingFormat = qualityValues[pos];
				updateFormatDependentViews(encodingFormat, parentView);
				AppPreferences.getInstance().putString(mEncodingKey, encodingFormat);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_SETTINGS_CHANGED"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Extra preference keys that park the channel config and sample rate in force before AMR was
	 * chosen; an empty value means nothing is parked.
	 */
	private static final String KEY_STEREO_BEFORE_AMR = "STEREO_BEFORE_AMR";
	private static final String KEY_LAST_SAMPLE_BEFORE_AMR = "LAST_SAMPLE_BEFORE_AMR";

	/**
	 * Reconfigures the rows that depend on the format. AMR disables gain, stereo and bitrate and
	 * caps the sample rate. Other formats re-enable gain and stereo, make bitrate live only for
	 * MP3, and restore any parked values. Both branches refill the sample rate adapter, so that
	 * spinner must already hold a mutable ArrayAdapter.
	 */
	private void updateFormatDependentViews(String encodingFormat, View parentView) {
		View gainLayout = parentView.findViewById(R.id.gain_layout);
		View stereoLayout = parentView.findViewById(R.id.stereo_layout);
		View bitrateLayout = parentView.findViewById(R.id.bitrate_layout);
		Switch stereoSwitch = parentView.findViewById(R.id.stereo_switch);
		Spinner sampleRateSpinner = parentView.findViewById(R.id.sample_rate_spinner);
		Spinner bitrateSpinner = parentView.findViewById(R.id.bitrate_spinner);

		ArrayAdapter<CharSequence> sampleRateAdapter = (ArrayAdapter<CharSequence>) sampleRateSpinner.getAdapter();
		String[] channelConfigs = getResources().getStringArray(R.array.channelConfigValues);
		// Clearing first lets each branch rebuild the list from scratch, so repeated format
		// changes never duplicate entries.
		sampleRateAdapter.clear();
		if (TextUtils.equals(encodingFormat, "AMR")) {
			gainLayout.setSelected(false);
			stereoLayout.setSelected(false);
			bitrateLayout.setSelected(false);
			bitrateSpinner.setEnabled(false);
			stereoSwitch.setEnabled(false);

			// The channel config has to be saved before the switch is unchecked below. Unchecking
			// fires the stereo listener, which writes mono to mChannelConfigKey and broadcasts a
			// settings change. A value saved when AMR was chosen is kept: the sheet reopened on AMR
			// reads the forced mono here.
			if (TextUtils.isEmpty(AppPreferences.getInstance().getString(KEY_STEREO_BEFORE_AMR, "")))
				AppPreferences.getInstance().putString(KEY_STEREO_BEFORE_AMR, AppPreferences.getInstance()
						.getString(mChannelConfigKey, channelConfigs[0]));
			stereoSwitch.setChecked(false);

			// Labels and values are both cut to the first three, which keeps their positions
			// aligned.
			String[] amrSampleRateEntries = {mSampleRateEntries[0],
					mSampleRateEntries[1], mSampleRateEntries[2]};
			String[] amrSampleRateValues = {mSampleRateValues[0],
					mSampleRateValues[1], mSampleRateValues[2]};
			String prevSampleRateValue = AppPreferences.getInstance().getString(mSampleRateKey,
					mSamplingRateDefaultValue);
			sampleRateAdapter.addAll(amrSampleRateEntries);

			// The stored rate must parse as an integer, or Integer.valueOf throws
			// NumberFormatException. Example: a stored 44100 is above 16000, so 44100 is parked
			// and the third AMR value is saved and selected. A rate of 16000 or less is kept
			// unchanged.
			if (Integer.valueOf(prevSampleRateValue) > 16000) {
				AppPreferences.getInstance().putString(KEY_LAST_SAMPLE_BEFORE_AMR, prevSampleRateValue);
				AppPreferences.getInstance().putString(mSampleRateKey, amrSampleRateValues[2]);
				int idx = Utils.indexOf(amrSampleRateEntries, amrSampleRateEntries[2]);
				sampleRateSpinner.setSelection(idx);
			}


		} else {

			gainLayout.setSelected(true);
			stereoLayout.setSelected(true);
			bitrateLayout.setSelected(TextUtils.equals(encodingFormat, "MP3"));
			bitrateSpinner.setEnabled(TextUtils.equals(encodingFormat, "MP3"));
			stereoSwitch.setEnabled(true);
			String prevSampleRate = AppPreferences.getInstance().getString(KEY_LAST_SAMPLE_BEFORE_AMR, "");

			sampleRateAdapter.addAll(mSampleRateEntries);

			// A parked rate is restored and its key removed, so the next switch to AMR parks a
			// fresh value. With nothing parked, the stored rate and the selection stay as they
			// are.
			if (!TextUtils.isEmpty(prevSampleRate)) {
				AppPreferences.getInstance().putString(mSampleRateKey, prevSampleRate);
				AppPreferences.getInstance().remove(KEY_LAST_SAMPLE_BEFORE_AMR);
				int idx = Utils.indexOf(mSampleRateValues, prevSampleRate);
				sampleRateSpinner.setSelection(idx);
			}

			// The parked channel config is restored before the switch is set, so isStereo reads
			// the pre-AMR value. Setting the switch may fire the stereo listener, which saves the
			// matching config and broadcasts.
			String prevStereo = AppPreferences.getInstance().getString(KEY_STEREO_BEFORE_AMR, "");
			if (!TextUtils.isEmpty(prevStereo)) {
				AppPreferences.getInstance().putString(mChannelConfigKey, prevStereo);
				AppPreferences.getInstance().remove(KEY_STEREO_BEFORE_AMR);
			}

			stereoSwitch.setChecked(AudioSettings.isStereo(getActivity()));

		}
	}

	/**
	 * Setups a spinner that determines what bitrate
	 * the audio should be encoded.
	 */
	private void setupBitrateSpinner(View layoutView) {
		String bitrate = AppPreferences.getInstance().getString(mBitrateKey, mBitrateDefaultValue);
		// The bitrate spinner uses the same parallel mapping as sample rate: the stored value's
		// index in mBitrateValues selects the label at that position.
		int position = Utils.indexOf(mBitrateValues, bitrate);
		Spinner bitrateSpinner = layoutView
				.findViewById(R.id.bitrate_spinner);
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(
				getContext(), R.layout.sample_rate_spinner_textview, new ArrayList<CharSequence>(
				Arrays.asList(mBitrateEntries)));
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitrateSpinner.setAdapter(spinnerAdapter);
		bitrateSpinner.setSelection(position);
		bitrateSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Saves the bitrateValues entry at the chosen position, then broadcasts
						// the settings change.
						String value = mBitrateValues[pos];
						AppPreferences.getInstance().putString(mBitrateKey, value);
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_SETTINGS_CHANGED"));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing
					}
				});
	}

}
