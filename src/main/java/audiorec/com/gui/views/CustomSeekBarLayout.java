/*
 * Wraps a SeekBar and two labels found by id after inflation, and can tint the bar's progress and
 * thumb with colors taken from XML attributes. The attribute constructors read the colors in
 * setup, onFinishInflate then calls initViews to look up the children and apply the tint, and
 * callers fill the labels through setProgress and setTotal. The single-argument constructor skips
 * setup, so both colors stay 0 and no tint is applied.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import audiorec.com.audioreccommons.utils.Tracker;
import audiorec.com.gui.Styleables;

import com.audioRec.R;

public class CustomSeekBarLayout extends RelativeLayout {
    private int progressColor;
    private int thumbColor;

    protected SeekBar seekBar;
    protected TextView nameText;
    protected TextView totalText;

    public CustomSeekBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    public CustomSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public CustomSeekBarLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void setup(AttributeSet attrs) {
        if (attrs != null) {
            // Indices 0 and 1 follow the order of entries in Styleables.Attrs.CustomSeekBarLayout;
            // the TypedArray is recycled in finally so it is released even if reading a color
            // throws.
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, Styleables.Attrs.CustomSeekBarLayout, 0, 0);
            try {
                progressColor = arr.getColor(0, 0);
                thumbColor = arr.getColor(1, 0);
            } finally {
                arr.recycle();
            }
        }
    }

    protected void initViews() {
        // In the layout editor the children are not looked up, so seekBar and both labels stay
        // null and the setters must not be called.
        if(this.isInEditMode()){
            return;
        }
        this.seekBar = (SeekBar) findViewById(R.id.seekBar1);
        this.nameText = (TextView) findViewById(R.id.recording_name_textView);
        this.totalText = (TextView) findViewById(R.id.fakeView2);

        // A color of 0 means the attribute was not set. Before Lollipop the progress drawable is
        // tinted through DrawableCompat and set back, while newer versions apply an SRC_IN color
        // filter directly.
        if (progressColor != 0) {
            if (!Tracker.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                Drawable progressDrawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
                DrawableCompat.setTint(progressDrawable, progressColor);
                seekBar.setProgressDrawable(DrawableCompat.unwrap(progressDrawable));
            } else {
                seekBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            }
        }

        if (thumbColor != 0) {
            // SeekBar.getThumb exists only from JELLY_BEAN, so on older versions no thumb color is
            // applied; Lollipop and newer take the color-filter branch.
            if (!Tracker.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && Tracker.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                Drawable thumb = DrawableCompat.wrap(seekBar.getThumb());
                DrawableCompat.setTint(thumb, thumbColor);
                seekBar.setThumb(DrawableCompat.unwrap(thumb));
            } else if (Tracker.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                seekBar.getThumb().setColorFilter(thumbColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Despite the name, this sets the text of the name label, not the seek bar position.
     */
    protected void setProgress(String progress) {
        this.nameText.setText(progress);
    }

    protected void setTotal(String total) {
        this.totalText.setText(total);
    }
}
