/*
 * Binds the backup-recordings card layout: inflate creates it, then bind looks up the two buttons
 * and the description text inside the CardView root and keeps typed references to them. The root
 * card is exposed twice, through getRoot and through the cardView field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class BackupRecordingsCardBinding {
    public final Button backupActionButton;
    public final CardView cardView;
    public final TextView descriptionTextView;
    public final Button doNotShowBackupAgainButton;
    private final CardView rootView;

    private BackupRecordingsCardBinding(CardView cardView2, Button button, TextView textView, Button button2, CardView cardView3) {
        this.rootView = cardView2;
        this.backupActionButton = button;
        this.descriptionTextView = textView;
        this.doNotShowBackupAgainButton = button2;
        this.cardView = cardView3;
    }

    public static BackupRecordingsCardBinding bind(View view) {
        // i always holds the id being looked up, so the failure message below names the first
        // child that was not found.
        int i = R.id.backupActionButton;
        Button button = (Button) ViewBindings.findChildViewById(view, i);
        if (button != null) {
            i = R.id.description;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                i = R.id.doNotShowBackupAgain;
                Button button2 = (Button) ViewBindings.findChildViewById(view, i);
                if (button2 != null) {
                    // The root itself is the card, so no lookup is needed; cardView and rootView
                    // end up as the same object.
                    CardView cardView = (CardView) view;
                    return new BackupRecordingsCardBinding((CardView) view, button, textView, button2, cardView);
                }
            }
        }
        // Reached when any required child is absent; for example, with no doNotShowBackupAgain
        // view the message carries that id's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    /**
     * Inflates detached so parent supplies layout params; attachToParent adds the view
     * afterwards and requires a non-null parent.
     */
    public static BackupRecordingsCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.backup_recordings_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public CardView getRoot() {
        return this.rootView;
    }
}
