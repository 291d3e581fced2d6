/*
 * Wraps the views of the fragment_google_drive layout in one object, so callers reach each widget
 * through a typed final field instead of repeated lookups. Callers either call inflate, which
 * builds the layout and hands its root to bind, or call bind directly on a view already inflated.
 * bind looks up the nine required children in a fixed order and stops at the first one that is
 * absent, reporting its ID. Only when all nine are found does it construct the binding.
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

public final class FragmentGoogleDriveBinding {

    /**
     * Private, so instances come only from bind, which has already confirmed that every argument
     * is non-null.
     */
    private FragmentGoogleDriveBinding(
            LinearLayout rootView,
            TextView advancedTextView,
            CheckBox deleteLocalFileAfterUploadCheckBox,
            TextView deleteLocalFileAfterUploadTitleView,
            CheckBox deleteOnCloudTooCheckBox,
            TextView deleteOnCloudTooTitleView,
            TextView driveFolderPathTextView,
            Button driveHistoryButton,
            TextView textView5,
            CheckBox uploadOverWiFiCheckBox
    ) {
        this.rootView = rootView;
        this.advancedTextView = advancedTextView;
        this.deleteLocalFileAfterUploadCheckBox = deleteLocalFileAfterUploadCheckBox;
        this.deleteLocalFileAfterUploadTitleView = deleteLocalFileAfterUploadTitleView;
        this.deleteOnCloudTooCheckBox = deleteOnCloudTooCheckBox;
        this.deleteOnCloudTooTitleView = deleteOnCloudTooTitleView;
        this.driveFolderPathTextView = driveFolderPathTextView;
        this.driveHistoryButton = driveHistoryButton;
        this.textView5 = textView5;
        this.uploadOverWiFiCheckBox = uploadOverWiFiCheckBox;
    }

    /**
     * Returns the same view that was passed to bind, already cast to LinearLayout.
     */
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Kept private and exposed only through getRoot; the public fields below are views found under
     * this root.
     */
    private final LinearLayout rootView;

    public final TextView advancedTextView;
    public final CheckBox deleteLocalFileAfterUploadCheckBox;
    public final TextView deleteLocalFileAfterUploadTitleView;
    public final CheckBox deleteOnCloudTooCheckBox;
    public final TextView deleteOnCloudTooTitleView;
    public final TextView driveFolderPathTextView;
    public final Button driveHistoryButton;
    public final TextView textView5;
    public final CheckBox uploadOverWiFiCheckBox;

    /**
     * Gives parent to the inflater so the root gets layout params suited to it, but with attach
     * set to false. When attachToParent is true the view is added afterwards, so parent must then
     * be non-null.
     */
    public static FragmentGoogleDriveBinding inflate(LayoutInflater inflater,
                                                     ViewGroup parent,
                                                     boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_google_drive, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after any attach, so a missing child still throws even though the root may
        // already sit inside parent.
        return bind(root);
    }

    /**
     * The labeled block lets every failed lookup jump straight to the error path with one break.
     * id is set just before each lookup, so after a break it names exactly the view that was
     * missing.
     */
    public static FragmentGoogleDriveBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.advancedTextView;
            TextView advancedTextView = ViewBindings.findChildViewById(rootView, id);
            if (advancedTextView == null) {
                break missingId;
            }

            id = R.id.deleteLocalFileAfterUploadCheckBox;
            CheckBox deleteLocalFileAfterUploadCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (deleteLocalFileAfterUploadCheckBox == null) {
                break missingId;
            }

            id = R.id.deleteLocalFileAfterUploadTitleView;
            TextView deleteLocalFileAfterUploadTitleView = ViewBindings.findChildViewById(rootView, id);
            if (deleteLocalFileAfterUploadTitleView == null) {
                break missingId;
            }

            id = R.id.deleteOnCloudTooCheckBox;
            CheckBox deleteOnCloudTooCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (deleteOnCloudTooCheckBox == null) {
                break missingId;
            }

            id = R.id.deleteOnCloudTooTitleView;
            TextView deleteOnCloudTooTitleView = ViewBindings.findChildViewById(rootView, id);
            if (deleteOnCloudTooTitleView == null) {
                break missingId;
            }

            id = R.id.driveFolderPath_textView;
            TextView driveFolderPathTextView = ViewBindings.findChildViewById(rootView, id);
            if (driveFolderPathTextView == null) {
                break missingId;
            }

            id = R.id.driveHistoryButton;
            Button driveHistoryButton = ViewBindings.findChildViewById(rootView, id);
            if (driveHistoryButton == null) {
                break missingId;
            }

            id = R.id.textView5;
            TextView textView5 = ViewBindings.findChildViewById(rootView, id);
            if (textView5 == null) {
                break missingId;
            }

            id = R.id.uploadOverWiFiCheckBox;
            CheckBox uploadOverWiFiCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (uploadOverWiFiCheckBox == null) {
                break missingId;
            }

            // The cast to LinearLayout runs only after all lookups succeed, so a root of another
            // type fails with ClassCastException rather than with the missing-view message.
            return new FragmentGoogleDriveBinding(
                (LinearLayout) rootView, advancedTextView, deleteLocalFileAfterUploadCheckBox,
                deleteLocalFileAfterUploadTitleView, deleteOnCloudTooCheckBox,
                deleteOnCloudTooTitleView, driveFolderPathTextView, driveHistoryButton, textView5,
                uploadOverWiFiCheckBox);
        }
        // Turns the numeric ID into its resource name, of the form package:id/entry and ending in
        // id/driveHistoryButton when that button is absent, so the exception text is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
