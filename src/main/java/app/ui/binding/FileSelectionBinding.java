/*
 * Binds the file-selection layout, whose root is itself the RecyclerView, so bind needs no child
 * lookup.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.audioRec.R;

public final class FileSelectionBinding {
    private final RecyclerView rootView;
    public final RecyclerView recyclerView;

    private FileSelectionBinding(RecyclerView recyclerView, RecyclerView recyclerView2) {
        this.rootView = recyclerView;
        this.recyclerView = recyclerView2;
    }

    public static FileSelectionBinding bind(View view) {
        // Only null input fails here; the root is cast directly, so a root of any other type
        // throws ClassCastException.
        if (view != null) {
            RecyclerView recyclerView = (RecyclerView) view;
            // The same view is passed twice, so getRoot and recyclerView return one object.
            return new FileSelectionBinding(recyclerView, recyclerView);
        }
        throw new NullPointerException("rootView");
    }

    public static FileSelectionBinding inflate(LayoutInflater layoutInflater) {
        // With no parent, the view is inflated without parent layout params and left unattached.
        return inflate(layoutInflater, null, false);
    }

    /**
     * Inflates detached so parent supplies layout params; attachToParent then adds the view,
     * and needs a non-null parent.
     */
    public static FileSelectionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_file_selection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public RecyclerView getRoot() {
        return this.rootView;
    }
}
