/*
 * Preference fragment that loads the settings XML and lets SettingsPresenter set up the
 * preferences and refresh the cloud provider summary. It can open a nested screen named by the
 * launch intent. It listens to shared-preference changes, and for sample rate, encoding or channel
 * configuration it reloads and rechecks the audio settings when not recording, then broadcasts
 * "ACTION_SETTINGS_CHANGED". A folder-picker result that points at the secondary external files
 * directory sets a flag, and the next resume shows an SD card warning.
 */
package audiorec.com.gui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import audiorec.com.gui.recorder.RecorderManager;

import com.audioRec.R;

import java.io.File;

import checks.SettingsChecker;

import app.errors.UserFacingException;

import app.dialogs.ExtSdCardWarningDialog;

import settings.SettingsRegistry;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
  
    private Intent  launchIntent;

	private  boolean sdCardChanged;
	private SettingsPresenter presenter;

	/**
	 * Only a key naming a PreferenceScreen switches the page and the title; any other key, or one
	 * not found, is ignored.
	 */
	private void showPreferenceScreen( String key ){
		Preference preference = findPreference( key );
		if (preference instanceof PreferenceScreen) {
			PreferenceScreen nextPage = (PreferenceScreen) preference;
			getActivity().setTitle(nextPage.getTitle());
			setPreferenceScreen(nextPage);
		}
	}

    public void setLaunchIntent( Intent intent ){
        this.launchIntent = intent;
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // request 4 returns the chosen recordings folder
          if (requestCode == 4)
            if (resultCode == Activity.RESULT_OK) {
                String selectedPath = data.getStringExtra( "RESULT_PATH" );
                Log.d(getClass().getName(), "Changed Recordings folder to: " + selectedPath);
                
                Toast.makeText(getActivity().getApplicationContext(), selectedPath, Toast.LENGTH_SHORT).show();
                 
                // Index 0 is the primary storage and further entries are secondary volumes; only
                // roots[1] is compared, and it can be null when that volume is not mounted.
                File[] roots = getActivity().getExternalFilesDirs(null);
                if (roots != null && roots.length > 1){
                	File externalDir = roots [1];
                	// Example: if the picker returns exactly the absolute path of roots[1],
                	// sdCardChanged becomes true; any other path leaves it unchanged.
                	if (externalDir != null && externalDir.getAbsolutePath().equals(selectedPath)){
                 		//show warnings
                 		sdCardChanged = true;
                 	}	
                }
            }
    }

	@Override
	public void onCreate(Bundle savedInstanceState){	
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Registered here and unregistered in onDestroy, so the listener lives exactly as long as
		// the fragment.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// The hosting activity must be a SettingsActivity; the presenter it returns is the one
		// created in that activity's onCreate.
		presenter = ((SettingsActivity)getActivity()).getSettingsPresenter();
		if (presenter != null ) {
			presenter.setupPreferences( this );
		}

        //handles the eventual link navigation to a specific page
        if (launchIntent != null ){
            // Example: an ACTION_VIEW intent with the extra page set to a screen's key opens that
            // screen directly.
            if ( Intent.ACTION_VIEW.equals(launchIntent.getAction())){
                if (launchIntent.getExtras() != null){
                    String pageLink = launchIntent.getExtras().getString("page");
                    if (!TextUtils.isEmpty( pageLink ) ){
                        showPreferenceScreen(pageLink);
                    }
                }
            }
        }
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if ( sdCardChanged ){
			// Cleared before showing, so the warning appears once for each folder change.
			sdCardChanged = false;
			ExtSdCardWarningDialog.createExtSdWarning().show( ((SettingsActivity)getActivity()).getSupportFragmentManager() ,"warningDialogSd");
		}
		presenter.updateCloudProviderSummary( this );
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			// Only these three keys trigger the reload and broadcast; changes to any other key are
			// ignored.
			if (key.equalsIgnoreCase(getString(R.string.sample_rate_key))
				|| key.equalsIgnoreCase(getString(R.string.encoding_key))
				|| key.equalsIgnoreCase(getString(R.string.channel_config_key))){

				// Audio settings are not reloaded during a recording, but the broadcast below is
				// sent either way.
				if (!RecorderManager.getInstance().isRecording()){
					SettingsRegistry.getInstance().getAudioSettings().reload();
					SettingsChecker.getInstance( getActivity().getApplicationContext() ).check(true,  UserFacingException.ErrorSource.SourceScreenSettings);
				}

				Intent changesIntent = new Intent("ACTION_SETTINGS_CHANGED");
				LocalBroadcastManager
						.getInstance( getActivity().getApplicationContext() )
						.sendBroadcast(changesIntent);

			}
		}
		catch (Exception ex){
			// Any failure is logged and swallowed, so a preference write does not crash the
			// screen.
			Log.e( getClass().getName(), ex.getMessage(), ex);
		}
		
	}
}
