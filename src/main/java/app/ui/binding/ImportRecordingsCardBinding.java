/*
 * Wraps the import card layout in typed view references. inflate() creates the view tree and hands
 * it to bind(), which looks up each required child by id in a fixed order and builds the binding,
 * or throws naming the first id not found. Only bind() calls the private constructor, so every
 * instance has all seven views non-null. The root CardView doubles as the cardView field, and
 * getRoot() returns it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

/**
 * Holds the views of R.layout.import_recordings_card. Its root and cardView are the same
 * CardView object.
 */
public final class ImportRecordingsCardBinding {

    /**
     * Receives rootView and cardView as the same object from bind(); all fields are final, so they
     * keep the views set here.
     */
    private ImportRecordingsCardBinding(
            CardView rootView,
            TextView description,
            Button doNotShowAgainButton,
            TextView downloadingFilenameText,
            Button velreTorActionButton,
            TextView importingFilesText,
            CardView cardView,
            ProgressBar progressBar
    ) {
        this.rootView = rootView;
        this.description = description;
        this.doNotShowAgainButton = doNotShowAgainButton;
        this.downloadingFilenameText = downloadingFilenameText;
        this.velreTorActionButton = velreTorActionButton;
        this.importingFilesText = importingFilesText;
        this.cardView = cardView;
        this.progressBar = progressBar;
    }

    private final CardView rootView;

    public final TextView description;
    public final Button doNotShowAgainButton;
    public final TextView downloadingFilenameText;
    public final Button velreTorActionButton;
    public final TextView importingFilesText;
    public final CardView cardView;
    public final ProgressBar progressBar;

    public static ImportRecordingsCardBinding inflate(LayoutInflater inflater,
                                                      ViewGroup parent,
                                                      boolean attachToParent) {
        // Inflates with attachToParent false so the root gets layout params from parent without
        // being added yet; attaching is then a separate addView, and only that case needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.import_recordings_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ImportRecordingsCardBinding bind(View rootView) {
        // Holds the id being looked up; every break leaves it on the id that failed, which the
        // throw below reports.
        int id;
        // Any break out of this labeled block skips the return and falls through to the exception.
        missingId:
        {
            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            // The field is doNotShowAgainButton but the layout id is doNotShowAgain. Renaming the
            // id in the layout means changing this lookup.
            id = R.id.doNotShowAgain;
            Button doNotShowAgainButton = ViewBindings.findChildViewById(rootView, id);
            if (doNotShowAgainButton == null) {
                break missingId;
            }

            id = R.id.downloadingFilenameText;
            TextView downloadingFilenameText = ViewBindings.findChildViewById(rootView, id);
            if (downloadingFilenameText == null) {
                break missingId;
            }

            id = R.id.velreTorActionButton;
            Button velreTorActionButton = ViewBindings.findChildViewById(rootView, id);
            if (velreTorActionButton == null) {
                break missingId;
            }

            id = R.id.importingFilesText;
            TextView importingFilesText = ViewBindings.findChildViewById(rootView, id);
            if (importingFilesText == null) {
                break missingId;
            }

            // The card is the root itself. findChildViewById searches only below rootView, so the
            // card is taken by cast instead. The cast comes before the progressBar lookup, so a
            // root that is not a CardView throws ClassCastException even when progressBar is also
            // missing.
            CardView cardView = (CardView) rootView;

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Every lookup has succeeded here; the root is cast again for rootView, so both card
            // fields point to one object.
            return new ImportRecordingsCardBinding((CardView) rootView, description,
                doNotShowAgainButton, downloadingFilenameText, velreTorActionButton,
                importingFilesText, cardView, progressBar);
        }
        // Reports the first required id that was not found, as a package-qualified resource name.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException, not an Android exception type, signals the missing child, so
        // callers catching it get the resource name only through the message.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the same CardView as the cardView field, so layout params or visibility set through
     * either apply to both.
     */
    public CardView getRoot() {
        return this.rootView;
    }
}
