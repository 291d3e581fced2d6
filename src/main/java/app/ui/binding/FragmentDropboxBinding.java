/*
 * Binds the Dropbox settings fragment layout: inflate creates it, and bind resolves nine required
 * children (five text views, three checkboxes and one button) under a LinearLayout root. The
 * public fields give callers typed access to those checkboxes, labels and the history button, and
 * getRoot returns the root layout. A missing child stops binding with a NullPointerException
 * naming its id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class FragmentDropboxBinding {
    public final TextView advancedTextView;
    public final CheckBox deleteLocalFileAfterUploadCheckBox;
    public final TextView deleteLocalFileAfterUploadTitleView;
    public final CheckBox deleteOnCloudTooCheckBox;
    public final TextView deleteOnCloudTooTitleView;
    public final TextView driveFolderPathTextView;
    public final Button dropBoxHistoryButton;
    private final LinearLayout rootView;
    public final TextView textView5;
    public final CheckBox uploadOverWiFiCheckBox;

    private FragmentDropboxBinding(LinearLayout linearLayout, TextView textView, CheckBox checkBox, TextView textView2, CheckBox checkBox2, TextView textView3, TextView textView4, Button button, TextView textView5, CheckBox checkBox3) {
        this.rootView = linearLayout;
        this.advancedTextView = textView;
        this.deleteLocalFileAfterUploadCheckBox = checkBox;
        this.deleteLocalFileAfterUploadTitleView = textView2;
        this.deleteOnCloudTooCheckBox = checkBox2;
        this.deleteOnCloudTooTitleView = textView3;
        this.driveFolderPathTextView = textView4;
        this.dropBoxHistoryButton = button;
        this.textView5 = textView5;
        this.uploadOverWiFiCheckBox = checkBox3;
    }

    public static FragmentDropboxBinding bind(View view) {
        // The nine lookups run in this fixed order; the first null ends the chain with i still
        // holding that id.
        int i = R.id.advancedTextView;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
        if (textView != null) {
            i = R.id.deleteLocalFileAfterUploadCheckBox;
            CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(view, i);
            if (checkBox != null) {
                i = R.id.deleteLocalFileAfterUploadTitleView;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                if (textView2 != null) {
                    i = R.id.deleteOnCloudTooCheckBox;
                    CheckBox checkBox2 = (CheckBox) ViewBindings.findChildViewById(view, i);
                    if (checkBox2 != null) {
                        i = R.id.deleteOnCloudTooTitleView;
                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                        if (textView3 != null) {
                            // The layout id here is driveFolderPath_textView; the field it fills
                            // is driveFolderPathTextView.
                            i = R.id.driveFolderPath_textView;
                            TextView textView4 = (TextView) ViewBindings.findChildViewById(view, i);
                            if (textView4 != null) {
                                i = R.id.dropBoxHistoryButton;
                                Button button = (Button) ViewBindings.findChildViewById(view, i);
                                if (button != null) {
                                    i = R.id.textView5;
                                    TextView textView5 = (TextView) ViewBindings.findChildViewById(view, i);
                                    if (textView5 != null) {
                                        i = R.id.uploadOverWiFiCheckBox;
                                        CheckBox checkBox3 = (CheckBox) ViewBindings.findChildViewById(view, i);
                                        if (checkBox3 != null) {
                                            // All nine were found, so only the root cast to
                                            // LinearLayout remains; a child of the wrong widget
                                            // type would already have thrown ClassCastException at
                                            // its own cast.
                                            return new FragmentDropboxBinding((LinearLayout) view, textView, checkBox, textView2, checkBox2, textView3, textView4, button, textView5, checkBox3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the missing id into its full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    /**
     * Inflates detached so parent supplies layout params; attachToParent then adds the view,
     * which requires a non-null parent.
     */
    public static FragmentDropboxBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dropbox, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a layout missing a child still throws even though its
        // view has already been added to parent.
        return bind(root);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }
}
