/*
 * Binds the sort-order bottom sheet layout: inflate() creates it unattached, optionally adds it to
 * parent, and passes it to bind(), which looks up the list and casts the root for both layout
 * fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

/**
 * Holds the views of R.layout.sort_order_bottom_sheet. sheetLayout and getRoot() return the same
 * ConstraintLayout.
 */
public final class SortOrderBinding {

    private SortOrderBinding(ConstraintLayout rootView, ListView listView, ConstraintLayout sheetLayout) {
        this.rootView = rootView;
        this.listView = listView;
        this.sheetLayout = sheetLayout;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    private final ConstraintLayout rootView;

    public final ListView listView;
    public final ConstraintLayout sheetLayout;

    public static SortOrderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false and then calling addView keeps the parent's layout params while the
        // caller decides on attaching; a null parent works only with attachToParent false.
        View root = inflater.inflate(R.layout.sort_order_bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * listView is required; the sheet is the root itself, obtained by cast.
     */
    public static SortOrderBinding bind(View rootView) {
        int id = R.id.listView;
        ListView listView = ViewBindings.findChildViewById(rootView, id);
        if (listView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // A root that is not a ConstraintLayout throws ClassCastException here, after listView was
        // already found.
        ConstraintLayout sheetLayout = (ConstraintLayout) rootView;
        return new SortOrderBinding((ConstraintLayout) rootView, listView, sheetLayout);
    }
}
