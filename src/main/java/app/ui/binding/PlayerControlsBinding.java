/*
 * Binds the media controls layout, whose root is a MediaControlsLayout, to typed fields for its
 * buttons, touch areas and description texts. Only bind is offered, so it works on a view inflated
 * elsewhere; PlayerFragmentBinding calls it on its playerControls view. Required views are looked
 * up with id set first, so a missing one breaks out of the labeled block and is reported by name.
 * Views that some layout variants omit are looked up without that check and are left null.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import audiorec.com.gui.playback.ui.MediaControlsLayout;

import com.audioRec.R;

public final class PlayerControlsBinding {

    /**
     * Private, so only bind creates instances, and only after every required view has been found.
     */
    private PlayerControlsBinding(MediaControlsLayout rootView,
            MediaControlsLayout controlsLayout,
            View fastForwardTouchArea,
            ImageView forwardButton,
            Guideline guideline,
            ImageView nextButton,
            TextView nextButtonDescription,
            View nextButtonTouchArea,
            ImageView playButton,
            View playButtonTouchArea,
            TextView prevButtonDescription,
            ImageView previousButton,
            View previousButtonTouchArea,
            ImageView rewindButton,
            View rewindButtonTouchArea) {
        this.rootView = rootView;
        this.controlsLayout = controlsLayout;
        this.fastForwardTouchArea = fastForwardTouchArea;
        this.forwardButton = forwardButton;
        this.guideline = guideline;
        this.nextButton = nextButton;
        this.nextButtonDescription = nextButtonDescription;
        this.nextButtonTouchArea = nextButtonTouchArea;
        this.playButton = playButton;
        this.playButtonTouchArea = playButtonTouchArea;
        this.prevButtonDescription = prevButtonDescription;
        this.previousButton = previousButton;
        this.previousButtonTouchArea = previousButtonTouchArea;
        this.rewindButton = rewindButton;
        this.rewindButtonTouchArea = rewindButtonTouchArea;
    }

    /**
     * Same object as controlsLayout; kept private and read through getRoot.
     */
    private final MediaControlsLayout rootView;

    public final MediaControlsLayout controlsLayout;
    public final View fastForwardTouchArea;
    public final ImageView forwardButton;
    /**
     * Null when the inflated variant has no guideline. The same holds for nextButton,
     * nextButtonTouchArea, playButtonTouchArea, previousButton and previousButtonTouchArea, so
     * callers must check these before use.
     */
    public final Guideline guideline;
    public final ImageView nextButton;
    public final TextView nextButtonDescription;
    public final View nextButtonTouchArea;
    public final ImageView playButton;
    public final View playButtonTouchArea;
    public final TextView prevButtonDescription;
    public final ImageView previousButton;
    public final View previousButtonTouchArea;
    public final ImageView rewindButton;
    public final View rewindButtonTouchArea;

    /**
     * rootView must be a MediaControlsLayout because the cast comes before any lookup; any other
     * type fails with ClassCastException before any missing-view check can run.
     */
    public static PlayerControlsBinding bind(View rootView) {
        int id;
        missingId:
        {
            MediaControlsLayout controlsLayout = (MediaControlsLayout) rootView;

            id = R.id.fast_forward_button_touch_area;
            View fastForwardTouchArea = ViewBindings.findChildViewById(rootView, id);
            if (fastForwardTouchArea == null) {
                break missingId;
            }

            id = R.id.forwardButton;
            ImageView forwardButton = ViewBindings.findChildViewById(rootView, id);
            if (forwardButton == null) {
                break missingId;
            }

            // Optional views: present only in some layout variants
            Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);
            // This and the other optional lookups pass the ID inline and leave id unchanged, so a
            // null result never breaks out and never becomes the ID reported in the error.
            ImageView nextButton = ViewBindings.findChildViewById(rootView, R.id.next_button);

            id = R.id.nextButtonDescription;
            TextView nextButtonDescription = ViewBindings.findChildViewById(rootView, id);
            if (nextButtonDescription == null) {
                break missingId;
            }

            View nextButtonTouchArea = ViewBindings.findChildViewById(rootView, R.id.next_button_touch_area);

            id = R.id.playButton;
            ImageView playButton = ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }

            View playButtonTouchArea = ViewBindings.findChildViewById(rootView, R.id.play_button_touch_area);

            id = R.id.prevButtonDescription;
            TextView prevButtonDescription = ViewBindings.findChildViewById(rootView, id);
            if (prevButtonDescription == null) {
                break missingId;
            }

            ImageView previousButton = ViewBindings.findChildViewById(rootView, R.id.previous_button);
            View previousButtonTouchArea = ViewBindings.findChildViewById(rootView, R.id.previous_button_touch_area);

            id = R.id.rewindButton;
            ImageView rewindButton = ViewBindings.findChildViewById(rootView, id);
            if (rewindButton == null) {
                break missingId;
            }

            // The rewind and fast-forward touch areas are required, while the next, play and
            // previous touch areas are optional, so a variant lacking either of the first two
            // fails to bind.
            id = R.id.rewind_button_touch_area;
            View rewindButtonTouchArea = ViewBindings.findChildViewById(rootView, id);
            if (rewindButtonTouchArea == null) {
                break missingId;
            }

            // controlsLayout is passed both as the private root and as the public controlsLayout
            // field.
            return new PlayerControlsBinding(controlsLayout, controlsLayout, fastForwardTouchArea,
                forwardButton, guideline, nextButton, nextButtonDescription, nextButtonTouchArea,
                playButton, playButtonTouchArea, prevButtonDescription, previousButton,
                previousButtonTouchArea, rewindButton, rewindButtonTouchArea);
        }
        // Reached only by a break, with id holding the last required ID tried; for example, it is
        // R.id.playButton when the play button is absent but every earlier required view was
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public MediaControlsLayout getRoot() {
        return this.rootView;
    }
}
