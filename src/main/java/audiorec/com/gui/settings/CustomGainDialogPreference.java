/*
 * Lets the user pick a gain value in a dialog with a seek bar, where each seek bar step equals
 * GainRange.step and step 0 equals GainRange.minGain. When the dialog view is created, initViews
 * reads the stored string for this preference's key from AppPreferences, shows it, parses it with
 * the configuration locale and moves the seek bar to the matching step. While the user drags, the
 * label shows the formatted gain. Only the positive button writes the formatted value back under
 * the same key.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import audiorec.com.gui.gain.GainRange;
import preferences.AppPreferences;

import com.audioRec.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class CustomGainDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private View dialogView;
    private SeekBar seekBar;
    private TextView valueText;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomGainDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomGainDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomGainDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomGainDialogPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateDialogView() {
        initViews();
        return this.dialogView;
    }

    private void initViews() {
        this.dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.gain_dialog_layout, null);
        this.seekBar = this.dialogView.findViewById(R.id.seekBar1);
        this.valueText = this.dialogView.findViewById(R.id.fakeView2);
        // The range runs from minGain up to -minGain, so it is symmetric about zero; e.g. a
        // minGain of -10 with a step of 0.5 gives a max of 40 steps.
        this.seekBar.setMax((int) (Math.abs(GainRange.minGain) * 2.0 / GainRange.step));

        // "0.0" is used when nothing is stored yet, which maps to the middle of the symmetric
        // range.
        final String gainStr = AppPreferences.getInstance().getString(this.getKey(), "0.0");
        this.valueText.setText(gainStr);

        // DecimalFormat("0.0") in formatGain writes with the default format locale, which may use
        // a comma as the decimal separator, so parsing with the configuration locale reads such
        // strings back; a parse failure is only logged and the gain stays 0.
        NumberFormat numberFormat = NumberFormat.getInstance(this.getContext().getResources().getConfiguration().locale);
        Number number = Double.valueOf(0);
        try {
            number = numberFormat.parse(gainStr);
        } catch (ParseException pe) {
            Log.e(this.getClass().getName(), pe.getMessage(), pe);
        }
        double gain = number.doubleValue();

        // With minGain -10 and step 0.5, a stored "0.0" gives step 20; the listener is attached
        // after setProgress, and that call does not count as a user change anyway.
        int progress = this.toProgress(gain);
        this.seekBar.setProgress(progress);
        this.seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Only the positive button saves, so moving the slider and then cancelling leaves the
            // stored value untouched.
            case DialogInterface.BUTTON_POSITIVE:
                AppPreferences.getInstance().putString(
                        this.getKey(),
                        this.formatGain(seekBar.getProgress())
                );
                break;
            default:
                break;
        }
        // The superclass still gets the click after saving, so the usual DialogPreference handling
        // of the button is kept.
        super.onClick(dialog, which);
    }

    private String formatGain(int progress) {
        // This is the inverse of toProgress; e.g. step 20 with minGain -10 and step 0.5 gives -10
        // + 10 = 0.0, written as "0.0".
        final double gain = GainRange.minGain + progress * GainRange.step;
        return new DecimalFormat("0.0").format(gain);
    }

    private int toProgress(double gain) {
        // The int cast truncates, so a stored gain that falls between two steps snaps down to the
        // lower step, since gain - minGain is not negative inside the range.
        return (int) ((gain - GainRange.minGain) / GainRange.step);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drag changes update the label; the initial setProgress keeps the raw stored string
        // shown.
        if (fromUser) {
            this.valueText.setText(this.formatGain(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Nothing to do
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }
}
