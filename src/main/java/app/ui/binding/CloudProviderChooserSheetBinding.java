/*
 * Binds the cloud-provider chooser sheet: after inflate, bind finds the two provider text views
 * under a LinearLayout root and stores them. The root layout is also exposed as the container
 * field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class CloudProviderChooserSheetBinding {
    public final LinearLayout container;
    public final TextView driveTextView;
    public final TextView dropBoxTextView;
    private final LinearLayout rootView;

    private CloudProviderChooserSheetBinding(LinearLayout linearLayout, TextView textView, TextView textView2, LinearLayout linearLayout2) {
        this.rootView = linearLayout;
        this.driveTextView = textView;
        this.dropBoxTextView = textView2;
        this.container = linearLayout2;
    }

    public static CloudProviderChooserSheetBinding bind(View view) {
        // i holds the id currently being sought so the exception can name the missing view.
        int i = R.id.driveTextView;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
        if (textView != null) {
            i = R.id.dropBoxTextView;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView2 != null) {
                // The root is cast only after both children are found; a root that is not a
                // LinearLayout throws ClassCastException here.
                LinearLayout linearLayout = (LinearLayout) view;
                return new CloudProviderChooserSheetBinding((LinearLayout) view, textView, textView2, linearLayout);
            }
        }
        // getResourceName turns the missing id into its full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    /**
     * Inflates detached so parent supplies layout params; attachToParent then attaches, which
     * requires a non-null parent.
     */
    public static CloudProviderChooserSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.cloud_provider_chooser_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }
}
