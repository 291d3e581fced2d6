/*
 * Binds the player_action_bottom_sheet layout: inflate builds the view and passes its root to
 * bind. bind requires a filePath text view and a list view inside it and throws, naming the ID, if
 * either is missing. The root itself is exposed twice, through getRoot and as sheetLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class PlayerActionBottomSheetBinding {

    private PlayerActionBottomSheetBinding(ConstraintLayout rootView,
            TextView filePath,
            ListView listView,
            ConstraintLayout sheetLayout) {
        this.rootView = rootView;
        this.filePath = filePath;
        this.listView = listView;
        this.sheetLayout = sheetLayout;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    private final ConstraintLayout rootView;

    public final TextView filePath;
    public final ListView listView;
    public final ConstraintLayout sheetLayout;

    public static PlayerActionBottomSheetBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Gives the inflater the parent for layout params but defers attaching, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.player_action_bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PlayerActionBottomSheetBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.filePath;
            TextView filePath = ViewBindings.findChildViewById(rootView, id);
            if (filePath == null) {
                break missingId;
            }

            id = R.id.listView;
            ListView listView = ViewBindings.findChildViewById(rootView, id);
            if (listView == null) {
                break missingId;
            }

            // sheetLayout is not looked up by ID; it is the cast root, so both this field and
            // getRoot return the same ConstraintLayout object.
            ConstraintLayout sheetLayout = (ConstraintLayout) rootView;

            return new PlayerActionBottomSheetBinding((ConstraintLayout) rootView, filePath,
                listView, sheetLayout);
        }
        // id still holds the last ID tried, so the message names whichever of filePath or listView
        // was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
