/*
 * Sample-rate preference that offers only the rates the device supports. At construction it
 * filters the parallel sampleRateValues and sampleRateKeys arrays through
 * AudioSettings.isSampleRateSupported and installs the surviving labels and values. When the
 * configured default was filtered out, the first supported rate becomes the default. Its change
 * listener refuses 8000 Hz while the stored bitrate is 320, matching the check in
 * BitratePreferenceDialog.
 */
package audiorec.com.gui.settings;

import app.audio.AudioSettings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.audioRec.R;

import java.util.ArrayList;
import java.util.List;

import core.AppContext;
import preferences.AppPreferences;

public class SampleRatePreference extends ListPreference implements Preference.OnPreferenceChangeListener {

    @TargetApi(21)
    public SampleRatePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public SampleRatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SampleRatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SampleRatePreference(Context context ) {
        super(context);
        init();
    }

    private void init(){
        setSummary( getEntry() );
        setOnPreferenceChangeListener(this);

        // keys holds the display labels and sampleRateValues the numbers at the same index; both
        // lists grow together, so entry i still labels value i after filtering.
        List<String> entryValues = new ArrayList<>(), sampleRateKeys = new ArrayList<>();
        String[]  sampleRateValues = AppContext.context.getResources().getStringArray(R.array.sampleRateValues);
        String[]  keys =  AppContext.context.getResources().getStringArray(R.array.sampleRateKeys);
        //validate values
        boolean defaultValueFound = false;
        for (int i=0; i < sampleRateValues.length ; i++ ) {
            // Each value must parse as an int; a non-numeric entry throws here and aborts
            // construction.
            if (AudioSettings.isSampleRateSupported( Integer.parseInt(sampleRateValues[i]))){
                entryValues.add( sampleRateValues[i] );
                sampleRateKeys.add( keys[i] );
                if ( getContext().getString( R.string.sampleRateDefaultValue ).equals( sampleRateValues[i] )){
                    defaultValueFound = true;
                }
            }
        }
        setEntries(sampleRateKeys.toArray( new String[sampleRateKeys.size()] ));
        setEntryValues( entryValues.toArray( new String[entryValues.size()]) );
        // Example: if the configured default is unsupported and "16000" and "44100" survive, the
        // default becomes "16000"; with no survivors the default is left as configured.
        if ( !defaultValueFound && entryValues.size() > 0){
            setDefaultValue( entryValues.get(0 ) );
        }
    }

    @Override
    public CharSequence getSummary() {
        // Shows the label of the stored value rather than any summary set earlier.
        return super.getEntry();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String selectedRate = (String)newValue;
        String bitrate = AppPreferences.getInstance().getString(
                getContext().getString(R.string.bitrate_key),
                getContext().getString(R.string.bitrateDefaultValue));

        if ("8000".equals(selectedRate) && "320".equals(bitrate)){
            Toast.makeText(getContext(),"Could not select 8000 Hz if the bitrate is 320 kbps !",Toast.LENGTH_LONG).show();
            // Returning false makes ListPreference keep the old value.
            return  false;
        }else{
            preference.setSummary(getEntry());
            return  true;
        }

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Only the negative button is removed; ListPreference closes the dialog by itself when a
        // row is tapped.
        builder.setNegativeButton(null, null);
    }
}
