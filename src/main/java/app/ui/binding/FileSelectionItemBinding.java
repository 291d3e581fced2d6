/*
 * Binds one row of the file-selection list: bind finds the date, name, size and time text views
 * and the icon inside a RelativeLayout root, keeps typed references to them, and throws if any is
 * absent. inflate creates the row layout and hands it to bind. The root is also exposed as the
 * layout field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class FileSelectionItemBinding {
    public final TextView dateTextView;
    public final TextView fileNameTextView;
    public final ImageView iconMusicNote;
    public final RelativeLayout layout;
    private final RelativeLayout rootView;
    public final TextView sizeTextView;
    public final TextView timeTextView;

    private FileSelectionItemBinding(RelativeLayout relativeLayout, TextView textView, TextView textView2, ImageView imageView, RelativeLayout relativeLayout2, TextView textView3, TextView textView4) {
        this.rootView = relativeLayout;
        this.dateTextView = textView;
        this.fileNameTextView = textView2;
        this.iconMusicNote = imageView;
        this.layout = relativeLayout2;
        this.sizeTextView = textView3;
        this.timeTextView = textView4;
    }

    public static FileSelectionItemBinding bind(View view) {
        // Children are looked up in a fixed order and i keeps the latest id, so the error names
        // the first one missing.
        int i = R.id.dateTextView;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
        if (textView != null) {
            i = R.id.fileNameTextView;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView2 != null) {
                i = R.id.iconMusicNote;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, i);
                if (imageView != null) {
                    // The root cast sits partway through the chain, after the icon is found; a
                    // root of another type fails here with ClassCastException before size and time
                    // are checked.
                    RelativeLayout relativeLayout = (RelativeLayout) view;
                    i = R.id.sizeTextView;
                    TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                    if (textView3 != null) {
                        i = R.id.timeTextView;
                        TextView textView4 = (TextView) ViewBindings.findChildViewById(view, i);
                        if (textView4 != null) {
                            // relativeLayout fills both rootView and layout.
                            return new FileSelectionItemBinding(relativeLayout, textView, textView2, imageView, relativeLayout, textView3, textView4);
                        }
                    }
                }
            }
        }
        // For example, a row with no sizeTextView reaches here with i still set to that id.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    /**
     * Inflates detached so parent supplies layout params; attachToParent then attaches it and
     * needs a non-null parent.
     */
    public static FileSelectionItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.file_selection_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
