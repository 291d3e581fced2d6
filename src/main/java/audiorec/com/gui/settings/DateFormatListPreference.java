/*
 * List preference for the date format whose summary shows the label of the chosen value; its own
 * change listener refreshes that summary and accepts every change.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class DateFormatListPreference extends ListPreference implements Preference.OnPreferenceChangeListener {

    @TargetApi(21)
    public DateFormatListPreference(Context context, AttributeSet attrs,
                                int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    @TargetApi(21)
    public DateFormatListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DateFormatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateFormatListPreference(Context context ) {
        super(context);
        init();
    }

    private void init(){
        setOnPreferenceChangeListener(this);
    }

    @Override
    public CharSequence getSummary() {
        // An empty configured summary falls back to the label of the stored value, and a non-empty
        // one is kept as it is.
        CharSequence entry = super.getSummary();
        return TextUtils.isEmpty( entry ) ?  getEntry() : entry;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value is not stored yet, so its label is looked up rather than read with getEntry().
        preference.setSummary(getEntries()[findIndexOfValue(newValue.toString())]);
        // Returning true lets ListPreference store the new value.
        return true;
    }
}
