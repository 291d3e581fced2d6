/*
 * Binds the player seek-bar layout: bind takes a CustomSeekBarLayout root and finds the progress
 * text, the PlayerSeekBar and the total-duration text inside it. Callers get the root both from
 * getRoot and from the seekBarLayout field.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import audiorec.com.gui.playback.ui.CustomSeekBarLayout;
import audiorec.com.gui.playback.ui.PlayerSeekBar;

import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class PlayerSeekBarLayoutBinding {
    private final CustomSeekBarLayout rootView;
    public final CustomSeekBarLayout seekBarLayout;
    public final AppCompatTextView progressTextView;
    public final PlayerSeekBar seekBar;
    public final AppCompatTextView totalDurationTextView;

    private PlayerSeekBarLayoutBinding(CustomSeekBarLayout customSeekBarLayout, CustomSeekBarLayout customSeekBarLayout2, AppCompatTextView appCompatTextView, PlayerSeekBar playerSeekBar, AppCompatTextView appCompatTextView2) {
        this.rootView = customSeekBarLayout;
        this.seekBarLayout = customSeekBarLayout2;
        this.progressTextView = appCompatTextView;
        this.seekBar = playerSeekBar;
        this.totalDurationTextView = appCompatTextView2;
    }

    public static PlayerSeekBarLayoutBinding bind(View view) {
        // The root is cast before any lookup, so a root of the wrong type fails with
        // ClassCastException before any missing-child check.
        CustomSeekBarLayout customSeekBarLayout = (CustomSeekBarLayout) view;
        int i = R.id.progress_textView;
        AppCompatTextView appCompatTextView = (AppCompatTextView) ViewBindings.findChildViewById(view, i);
        if (appCompatTextView != null) {
            i = R.id.seekBar1;
            // The seek bar's layout id is seekBar1, while the field it fills is seekBar.
            PlayerSeekBar playerSeekBar = (PlayerSeekBar) ViewBindings.findChildViewById(view, i);
            if (playerSeekBar != null) {
                i = R.id.totalDuration_textView;
                AppCompatTextView appCompatTextView2 = (AppCompatTextView) ViewBindings.findChildViewById(view, i);
                if (appCompatTextView2 != null) {
                    // The same root is passed for both rootView and seekBarLayout.
                    return new PlayerSeekBarLayoutBinding(customSeekBarLayout, customSeekBarLayout, appCompatTextView, playerSeekBar, appCompatTextView2);
                }
            }
        }
        // i still holds the id of the first child not found, whose resource name goes into the
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public CustomSeekBarLayout getRoot() {
        return this.rootView;
    }
}
