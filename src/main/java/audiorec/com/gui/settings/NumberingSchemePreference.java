/*
 * Text preference for the file-name template whose summary is the stored text. A new template is
 * stored only if Analytics accepts it both as a valid file name and as within the allowed length;
 * otherwise a toast names the check that failed.
 */
package audiorec.com.gui.settings;

import app.audio.Analytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.audioRec.R;

public class NumberingSchemePreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {

    @TargetApi(21)
    public NumberingSchemePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public NumberingSchemePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NumberingSchemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberingSchemePreference(Context context) {
        super(context);
        init();
    }

    private void init(){
        // getText is null when nothing is stored, and setSummary is skipped in that case.
        String text = getText();
        if ( text != null )
            setSummary( text );
        setOnPreferenceChangeListener(this);
    }

    @Override
    public CharSequence getSummary() {
        // The summary mirrors the stored text, whatever setSummary was last given.
        return super.getText();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String template = newValue.toString();
        // Both checks must pass; returning false keeps the old template stored.
        if ( Analytics.isValidFileName( template ) && Analytics.isFileNameLengthValid(template) ) {
            preference.setSummary(getText());
            return true;
        }
        else{
            // Validity is tested first, so a name that is both invalid and too long reports only
            // the wrong-filename message.
            if (!Analytics.isValidFileName( template ))
                Toast.makeText(getContext(), getContext().getString(R.string.wrong_filename), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), getContext().getString(R.string.filename_too_long), Toast.LENGTH_LONG).show();
            return false;
        }
    }


}
