/*
 * Binds the player_list_item layout to typed fields for its date, duration, extension, file name,
 * size and time text views, an icon, an overflow button and a PlaybackVuMeter. inflate creates the
 * view and passes it to bind. bind finds each required child in order and throws, naming the first
 * missing ID, before it constructs the binding. The root is kept as a plain View and exposed both
 * through getRoot and as itemView; leftBarrier is the one child that may be null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBindings;

import audiorec.com.gui.playback.ui.playbackVuMeter.PlaybackVuMeter;

import com.audioRec.R;

public final class PlayerListItemBinding {

    /**
     * Private, so instances come only from bind once every required child has been found.
     */
    private PlayerListItemBinding(View rootView,
            TextView dateTextView,
            TextView durationTextView,
            TextView extensionTextView,
            TextView fileNameTextView,
            View iconMusicNote,
            Barrier leftBarrier,
            ImageView overflowButton,
            View itemView,
            PlaybackVuMeter playbackVuMeter,
            TextView sizeTextView,
            TextView timeTextView) {
        this.rootView = rootView;
        this.dateTextView = dateTextView;
        this.durationTextView = durationTextView;
        this.extensionTextView = extensionTextView;
        this.fileNameTextView = fileNameTextView;
        this.iconMusicNote = iconMusicNote;
        this.leftBarrier = leftBarrier;
        this.overflowButton = overflowButton;
        this.itemView = itemView;
        this.playbackVuMeter = playbackVuMeter;
        this.sizeTextView = sizeTextView;
        this.timeTextView = timeTextView;
    }

    /**
     * Typed as View, so bind accepts a root of any type and never casts it.
     */
    private final View rootView;

    public final TextView dateTextView;
    public final TextView durationTextView;
    public final TextView extensionTextView;
    public final TextView fileNameTextView;
    public final View iconMusicNote;
    /**
     * Null when the inflated variant has no leftBarrier; every other child field is non-null.
     */
    public final Barrier leftBarrier;
    public final ImageView overflowButton;
    public final View itemView;
    public final PlaybackVuMeter playbackVuMeter;
    public final TextView sizeTextView;
    public final TextView timeTextView;

    /**
     * Inflates with attach set to false so the parent only supplies layout params. If
     * attachToParent is true the root is added to parent before bind runs, so parent must then be
     * non-null.
     */
    public static PlayerListItemBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.player_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each required lookup first stores its ID in id. On a null result the break skips the
     * constructor and jumps to the error path, which reads that ID.
     */
    public static PlayerListItemBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.dateTextView;
            TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
            if (dateTextView == null) {
                break missingId;
            }

            id = R.id.durationTextView;
            TextView durationTextView = ViewBindings.findChildViewById(rootView, id);
            if (durationTextView == null) {
                break missingId;
            }

            id = R.id.extensionTextView;
            TextView extensionTextView = ViewBindings.findChildViewById(rootView, id);
            if (extensionTextView == null) {
                break missingId;
            }

            id = R.id.fileNameTextView;
            TextView fileNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (fileNameTextView == null) {
                break missingId;
            }

            id = R.id.iconMusicNote;
            View iconMusicNote = ViewBindings.findChildViewById(rootView, id);
            if (iconMusicNote == null) {
                break missingId;
            }

            // Optional: present only in some layout variants
            Barrier leftBarrier = ViewBindings.findChildViewById(rootView, R.id.leftBarrier);

            id = R.id.overflowButton;
            ImageView overflowButton = ViewBindings.findChildViewById(rootView, id);
            if (overflowButton == null) {
                break missingId;
            }

            // As with every typed lookup here, a view with this ID but of another class fails with
            // ClassCastException at this assignment rather than through the missing-view path.
            id = R.id.playbackVuMeter;
            PlaybackVuMeter playbackVuMeter = ViewBindings.findChildViewById(rootView, id);
            if (playbackVuMeter == null) {
                break missingId;
            }

            id = R.id.sizeTextView;
            TextView sizeTextView = ViewBindings.findChildViewById(rootView, id);
            if (sizeTextView == null) {
                break missingId;
            }

            id = R.id.timeTextView;
            TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
            if (timeTextView == null) {
                break missingId;
            }

            // rootView is passed both for the private root and for itemView, so the two fields
            // name the same view.
            return new PlayerListItemBinding(rootView, dateTextView, durationTextView,
                extensionTextView, fileNameTextView, iconMusicNote, leftBarrier, overflowButton,
                rootView, playbackVuMeter, sizeTextView, timeTextView);
        }
        // id holds the last required ID tried; for example, it is R.id.sizeTextView if every
        // earlier view was found and the size text is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public View getRoot() {
        return this.rootView;
    }
}
