/*
 * Binds the item shown for a stopped recording: bind resolves the close, play, share and overflow
 * controls plus the name, duration and size labels under a RelativeLayout root and stores them for
 * the caller. Close and play are looked up as TextViews and share and overflow as ImageViews, so
 * the layout has to use those widget types or the casts throw ClassCastException.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class StoppedRecordingItemBinding {
    public final TextView closeButton;
    public final ImageView overflowMenuButton;
    public final TextView playButton;
    private final RelativeLayout rootView;
    public final ImageView shareButton;
    public final TextView stoppedRecordingDurationTextView;
    public final TextView stoppedRecordingNameTextView;
    public final TextView stoppedRecordingSizeTextView;

    private StoppedRecordingItemBinding(RelativeLayout relativeLayout, TextView textView, ImageView imageView, TextView textView2, ImageView imageView2, TextView textView3, TextView textView4, TextView textView5) {
        this.rootView = relativeLayout;
        this.closeButton = textView;
        this.overflowMenuButton = imageView;
        this.playButton = textView2;
        this.shareButton = imageView2;
        this.stoppedRecordingDurationTextView = textView3;
        this.stoppedRecordingNameTextView = textView4;
        this.stoppedRecordingSizeTextView = textView5;
    }

    public static StoppedRecordingItemBinding bind(View view) {
        // Seven ids are checked in order; i always holds the most recent one so the error message
        // can name it.
        int i = R.id.closeButton;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
        if (textView != null) {
            i = R.id.overflowMenuButton;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, i);
            if (imageView != null) {
                i = R.id.playButton;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                if (textView2 != null) {
                    i = R.id.shareButton;
                    ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, i);
                    if (imageView2 != null) {
                        i = R.id.stoppedRecordingDurationTextView;
                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                        if (textView3 != null) {
                            i = R.id.stoppedRecordingNameTextView;
                            TextView textView4 = (TextView) ViewBindings.findChildViewById(view, i);
                            if (textView4 != null) {
                                i = R.id.stoppedRecordingSizeTextView;
                                TextView textView5 = (TextView) ViewBindings.findChildViewById(view, i);
                                if (textView5 != null) {
                                    // All seven children were found; the root cast to
                                    // RelativeLayout comes last.
                                    return new StoppedRecordingItemBinding((RelativeLayout) view, textView, imageView, textView2, imageView2, textView3, textView4, textView5);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if stoppedRecordingSizeTextView is missing, the message carries that id's
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
