/*
 * Bitrate preference shown as a custom list dialog in which each row has a radio button and a
 * size-per-minute hint. Tapping a row saves at once: the adapter calls callChangeListener, which
 * reaches this class's own onPreferenceChange. Only an accepted value is written to shared
 * preferences, and the dialog then closes. onPreferenceChange rejects 320 while the stored sample
 * rate is 8000, the mirror of the check in SampleRatePreference. The summary shows the label of
 * the stored value, looked up through two parallel resource arrays.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.audioRec.R;

import preferences.AppPreferences;

public class BitratePreferenceDialog extends DialogPreference implements Preference.OnPreferenceChangeListener {


    @TargetApi(21)
    public BitratePreferenceDialog(Context context, AttributeSet attrs,
                                 int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setup();
    }

    public BitratePreferenceDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public BitratePreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @TargetApi(21) public BitratePreferenceDialog(Context context ) {
        super(context);
        setup();
    }



    /**
     * bitrateEntries and bitrateValues are parallel arrays, so the index of the matching value
     * gives its label; an unknown value is returned unchanged, so the summary shows the raw string
     * rather than nothing.
     */
    private String  getEntryForValue(String value){
        String[]  entries = getContext().getResources().getStringArray(R.array.bitrateEntries);
        String[]  values = getContext().getResources().getStringArray(R.array.bitrateValues);
        for (int i = 0 ; i < values.length ; i++){
            if (values[i].equals(value))
                return entries[i];
        }
        return value;
    }

    /**
     * Reads through AppPreferences under this preference's key and falls back to the
     * bitrateDefaultValue resource when nothing is stored yet.
     */
    private String getSavedValue(){
        String defaultValue =  getContext().getString(R.string.bitrateDefaultValue);
        return AppPreferences.getInstance().getString(
                getKey(),
                defaultValue
                );
    }


    private void setup(){
        // getSummary is overridden to read the stored value, so this seeds the summary from
        // preferences at construction.
        setSummary( getSummary() );
        setOnPreferenceChangeListener(this);
    }

    @Override
    public CharSequence getSummary() {
        String bitrate = getSavedValue();
        return getEntryForValue(bitrate);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String selectedBitrate = (String)newValue;
        String sampleRate = AppPreferences.getInstance().getString(
                getContext().getString(R.string.sample_rate_key),
                getContext().getString(R.string.sampleRateDefaultValue));

        if ("320".equals(selectedBitrate) && "8000".equals(sampleRate)){
            Toast.makeText(getContext(),"Could not select 320 kbps if the sample rate is 8000 Hz !",Toast.LENGTH_LONG).show();
            return  false;
        }else{
            setSummary(getEntryForValue(selectedBitrate));
            return  true;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The inflated layout becomes the dialog content; the list adapter, not the dialog
        // buttons, handles selection.
        LayoutInflater inflater = LayoutInflater.from( getContext() );
        View content = inflater.inflate(R.layout.bitrate_dialog,null,false);
        ListView listView = content.findViewById(R.id.listView);
        BitrateListAdapter   listAdapter = new BitrateListAdapter(
                getContext(),
                getContext().getResources().getStringArray(R.array.bitrateEntries),
                getContext().getResources().getStringArray(R.array.bitrateValues)
        );

        listView.setAdapter(listAdapter);

        builder.setView(content);
        super.onPrepareDialogBuilder(builder);

        // Both buttons are cleared after the base class has set them, so tapping a row is the only
        // way to choose a value.
        builder
                .setPositiveButton(null,null)
                .setNegativeButton(null,null);
    }





    /**
     * Binds each label to a row layout and keeps the matching values array, so a row position maps
     * straight to the value that gets saved.
     */
    private class BitrateListAdapter extends ArrayAdapter<String>{

        private  String[]  values;

        public BitrateListAdapter( Context context , String[]  entries, String[]  values ){
            super(context, R.layout.bitrate_preference_list_item, R.id.title_textView, entries);
            this.values = values;
        }

        private  void  saveBitrate(String newBitrate){

            // commit writes synchronously. The dialog is dismissed whether or not the value was
            // accepted.
            if ( callChangeListener(newBitrate) ) {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putString(getKey(), newBitrate);
                editor.commit();
            }
            getDialog().dismiss();
        }

        /**
         * Positions follow the order of bitrateEntries, and each case formats a fixed figure into
         * a per-minute size string. For example, position 4 uses the cd_quality string with 1.0.
         * Positions outside 0 to 7 give an empty description.
         */
        private String getSizeDescription(int  position) {

            String description = "";

            switch (position){
                case 0: description = getContext().getString(R.string.size_per_minute_bitrate_best_quality, 2.4);break;
                case 1: description = getContext().getString(R.string.size_per_minute_bitrate, 1.9);break;
                case 2: description = getContext().getString(R.string.size_per_minute_bitrate, 1.5);break;
                case 3: description = getContext().getString(R.string.size_per_minute_bitrate, 1.2);break;
                case 4: description = getContext().getString(R.string.size_per_minute_bitrate_cd_quality, 1.0);break;
                case 5: description = getContext().getString(R.string.size_per_minute_bitrate, 0.7);break;
                case 6: description = getContext().getString(R.string.size_per_minute_bitrate_for_speeches, 0.5);break;
                case 7: description = getContext().getString(R.string.size_per_minute_bitrate_space_saver, 0.24);break;
            }
            return description;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is, and only a new row is built by ArrayAdapter;
            // every field below is set again in both cases.
            if (v == null) {
                v = super.getView( position, convertView , parent );
            }

            RadioButton button = v.findViewById(R.id.bitrate_pref_radioButton);
            TextView  title = v.findViewById(R.id.title_textView);
            title.setText(getItem(position));

            TextView descriptionView = v.findViewById(R.id.description_textView);
            descriptionView.setText( getSizeDescription(position)  );

            String savedValue = getSavedValue();
            // The radio state is recomputed from stored preferences on every bind, so
            // notifyDataSetChanged after a save moves the check mark.
            button.setChecked( values [position].equals(savedValue)  );

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final, so the listener saves the value of the row it was bound
                    // to.
                    saveBitrate( values[position] );
                    notifyDataSetChanged();
                }
            });

            return v;
        }
    }
}
