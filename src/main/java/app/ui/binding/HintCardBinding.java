/*
 * Binds the hint card layout by finding its title and content text views and its two buttons under
 * a ConstraintLayout root. Only bind is offered, so the caller inflates or obtains the view
 * itself.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class HintCardBinding {
    public final Button dontShowAgainButton;
    public final TextView hintContentTextView;
    public final TextView hintTitleTextView;
    public final Button navigateToRecordingsButton;
    private final ConstraintLayout rootView;

    private HintCardBinding(ConstraintLayout constraintLayout, Button button, TextView textView, TextView textView2, Button button2) {
        this.rootView = constraintLayout;
        this.dontShowAgainButton = button;
        this.hintContentTextView = textView;
        this.hintTitleTextView = textView2;
        this.navigateToRecordingsButton = button2;
    }

    public static HintCardBinding bind(View view) {
        // i tracks the id being resolved, so the exception names whichever child was missing
        // first.
        int i = R.id.dontShowAgainButton;
        Button button = (Button) ViewBindings.findChildViewById(view, i);
        if (button != null) {
            i = R.id.hintContentTextView;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                i = R.id.hintTitleTextView;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                if (textView2 != null) {
                    i = R.id.navigateToRecordingsButton;
                    Button button2 = (Button) ViewBindings.findChildViewById(view, i);
                    if (button2 != null) {
                        // The root is cast only after all four children are found.
                        return new HintCardBinding((ConstraintLayout) view, button, textView, textView2, button2);
                    }
                }
            }
        }
        // For example, a layout lacking navigateToRecordingsButton leads here with that id's
        // resource name in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
