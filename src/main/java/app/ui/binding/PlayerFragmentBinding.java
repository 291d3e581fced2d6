/*
 * Binds the player_fragment layout, whose root is a ConstraintLayout, to typed fields, including
 * nested bindings for the included player controls and seek bar. inflate builds the layout and
 * hands it to bind. bind checks required views in a fixed order and breaks out of a labeled block
 * at the first one absent, so the error names its ID. Views that only some layout variants contain
 * are fetched without a check and may be null. The nested bindings are built inside bind, so
 * failures in their own lookups surface from this bind as well.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.audioRec.R;

public final class PlayerFragmentBinding {

    /**
     * Private, so every instance comes from bind, with non-null values for all required views and
     * possibly null ones for the optional views.
     */
    private PlayerFragmentBinding(ConstraintLayout rootView,
            ConstraintLayout constraintLayout,
            ConstraintLayout bottomContainer,
            ConstraintLayout bottomLayout,
            Guideline buttonsGuideline,
            View externalCardBackground,
            Button grantPermissionsActionButton,
            ImageView imageView1,
            Button velreTorActionButton,
            Barrier noDataButtonsBarrier,
            TextView noDataDescriptionTextView,
            TextView noDataTitleTextView,
            ImageView noRecordingsIcon,
            Button openSettingsActionButton,
            ImageView playbackLoopImageView,
            PlayerControlsBinding playerControls,
            PlayerSeekBarLayoutBinding playerSeekbar,
            Group playerUiController,
            Button recordActionButton,
            TextView recordingNameText,
            TextView recordingsFolderText,
            TextView recordingsFolderText2,
            RecyclerView recyclerView,
            View separator,
            ImageView shuffleImageView) {
        this.rootView = rootView;
        this.constraintLayout = constraintLayout;
        this.bottomContainer = bottomContainer;
        this.bottomLayout = bottomLayout;
        this.buttonsGuideline = buttonsGuideline;
        this.externalCardBackground = externalCardBackground;
        this.grantPermissionsActionButton = grantPermissionsActionButton;
        this.imageView1 = imageView1;
        this.velreTorActionButton = velreTorActionButton;
        this.noDataButtonsBarrier = noDataButtonsBarrier;
        this.noDataDescriptionTextView = noDataDescriptionTextView;
        this.noDataTitleTextView = noDataTitleTextView;
        this.noRecordingsIcon = noRecordingsIcon;
        this.openSettingsActionButton = openSettingsActionButton;
        this.playbackLoopImageView = playbackLoopImageView;
        this.playerControls = playerControls;
        this.playerSeekbar = playerSeekbar;
        this.playerUiController = playerUiController;
        this.recordActionButton = recordActionButton;
        this.recordingNameText = recordingNameText;
        this.recordingsFolderText = recordingsFolderText;
        this.recordingsFolderText2 = recordingsFolderText2;
        this.recyclerView = recyclerView;
        this.separator = separator;
        this.shuffleImageView = shuffleImageView;
    }

    /**
     * Returns the root ConstraintLayout, which is the same object as the constraintLayout field.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }

    private final ConstraintLayout rootView;

    /**
     * Set from the cast root rather than from an ID lookup, so it is never null and equals
     * getRoot.
     */
    public final ConstraintLayout constraintLayout;
    /**
     * May be null, as may bottomLayout, buttonsGuideline, noDataButtonsBarrier,
     * playbackLoopImageView, recordingNameText, separator and shuffleImageView, because bind
     * fetches them without a null check.
     */
    public final ConstraintLayout bottomContainer;
    public final ConstraintLayout bottomLayout;
    public final Guideline buttonsGuideline;
    public final View externalCardBackground;
    public final Button grantPermissionsActionButton;
    public final ImageView imageView1;
    public final Button velreTorActionButton;
    public final Barrier noDataButtonsBarrier;
    public final TextView noDataDescriptionTextView;
    public final TextView noDataTitleTextView;
    public final ImageView noRecordingsIcon;
    public final Button openSettingsActionButton;
    public final ImageView playbackLoopImageView;
    /**
     * These are nested bindings, not raw views. Each was produced by its own bind on the included
     * view found under this root, so its fields are already resolved.
     */
    public final PlayerControlsBinding playerControls;
    public final PlayerSeekBarLayoutBinding playerSeekbar;
    public final Group playerUiController;
    public final Button recordActionButton;
    public final TextView recordingNameText;
    public final TextView recordingsFolderText;
    public final TextView recordingsFolderText2;
    public final RecyclerView recyclerView;
    public final View separator;
    public final ImageView shuffleImageView;

    /**
     * The parent is given to the inflater only for layout params. If asked, the root is attached
     * after inflation and before binding, so parent must be non-null when attachToParent is true.
     */
    public static PlayerFragmentBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.player_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id is updated before each required lookup and read only on the error path after a break,
     * which keeps the reported name in step with the view that was missing.
     */
    public static PlayerFragmentBinding bind(View rootView) {
        int id;
        missingId:
        {
            // The cast runs first, so a root that is not a ConstraintLayout throws
            // ClassCastException before any view is checked.
            ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

            // These views exist only in some layout variants and may be null
            ConstraintLayout bottomContainer = ViewBindings.findChildViewById(rootView, R.id.bottomContainer);
            ConstraintLayout bottomLayout = ViewBindings.findChildViewById(rootView, R.id.bottomLayout);
            Guideline buttonsGuideline = ViewBindings.findChildViewById(rootView, R.id.buttonsGuideline);

            id = R.id.externalCardBackground;
            View externalCardBackground = ViewBindings.findChildViewById(rootView, id);
            if (externalCardBackground == null) {
                break missingId;
            }

            id = R.id.grantPermissionsActionButton;
            Button grantPermissionsActionButton = ViewBindings.findChildViewById(rootView, id);
            if (grantPermissionsActionButton == null) {
                break missingId;
            }

            id = R.id.imageView1;
            ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
            if (imageView1 == null) {
                break missingId;
            }

            id = R.id.velreTorActionButton;
            Button velreTorActionButton = ViewBindings.findChildViewById(rootView, id);
            if (velreTorActionButton == null) {
                break missingId;
            }

            // Optional like the views above: the ID is passed inline and id keeps the previous
            // required ID, so a null barrier neither breaks out nor changes the error message.
            Barrier noDataButtonsBarrier = ViewBindings.findChildViewById(rootView, R.id.noDataButtonsBarrier);

            id = R.id.noDataDescriptionTextView;
            TextView noDataDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
            if (noDataDescriptionTextView == null) {
                break missingId;
            }

            id = R.id.noDataTitleTextView;
            TextView noDataTitleTextView = ViewBindings.findChildViewById(rootView, id);
            if (noDataTitleTextView == null) {
                break missingId;
            }

            id = R.id.noRecordingsIcon;
            ImageView noRecordingsIcon = ViewBindings.findChildViewById(rootView, id);
            if (noRecordingsIcon == null) {
                break missingId;
            }

            id = R.id.openSettingsActionButton;
            Button openSettingsActionButton = ViewBindings.findChildViewById(rootView, id);
            if (openSettingsActionButton == null) {
                break missingId;
            }

            ImageView playbackLoopImageView = ViewBindings.findChildViewById(rootView, R.id.playbackLoopImageView);

            // The controls view is itself required. Once it is found, the nested bind still runs
            // its own checks and throws with its own missing ID, or with ClassCastException if the
            // view is not a MediaControlsLayout.
            id = R.id.playerControls;
            View playerControls = ViewBindings.findChildViewById(rootView, id);
            if (playerControls == null) {
                break missingId;
            }
            // Built before the seek bar is looked up, so a fault in the controls is reported even
            // when the seek bar is missing too.
            PlayerControlsBinding binding_playerControls = PlayerControlsBinding.bind(playerControls);

            id = R.id.playerSeekbar;
            View playerSeekbar = ViewBindings.findChildViewById(rootView, id);
            if (playerSeekbar == null) {
                break missingId;
            }
            // Same pattern for the seek bar: the outer check covers only the view being absent,
            // and everything inside it is left to PlayerSeekBarLayoutBinding.bind.
            PlayerSeekBarLayoutBinding binding_playerSeekbar = PlayerSeekBarLayoutBinding.bind(playerSeekbar);

            // Checked after both nested bindings are built, so their errors take precedence over a
            // missing group or any later required view.
            id = R.id.playerUiController;
            Group playerUiController = ViewBindings.findChildViewById(rootView, id);
            if (playerUiController == null) {
                break missingId;
            }

            id = R.id.recordActionButton;
            Button recordActionButton = ViewBindings.findChildViewById(rootView, id);
            if (recordActionButton == null) {
                break missingId;
            }

            // recordingNameText is optional while both recordingsFolderText views below are
            // required, so a variant lacking either folder text fails to bind.
            TextView recordingNameText = ViewBindings.findChildViewById(rootView, R.id.recordingNameText);

            id = R.id.recordingsFolderText;
            TextView recordingsFolderText = ViewBindings.findChildViewById(rootView, id);
            if (recordingsFolderText == null) {
                break missingId;
            }

            id = R.id.recordingsFolderText2;
            TextView recordingsFolderText2 = ViewBindings.findChildViewById(rootView, id);
            if (recordingsFolderText2 == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            View separator = ViewBindings.findChildViewById(rootView, R.id.separator);
            ImageView shuffleImageView = ViewBindings.findChildViewById(rootView, R.id.shuffleImageView);

            // rootView is passed twice, once cast for the private root and once through
            // constraintLayout, and both refer to the same object.
            return new PlayerFragmentBinding((ConstraintLayout) rootView, constraintLayout,
                bottomContainer, bottomLayout, buttonsGuideline, externalCardBackground,
                grantPermissionsActionButton, imageView1, velreTorActionButton,
                noDataButtonsBarrier, noDataDescriptionTextView, noDataTitleTextView,
                noRecordingsIcon, openSettingsActionButton, playbackLoopImageView,
                binding_playerControls, binding_playerSeekbar, playerUiController,
                recordActionButton, recordingNameText, recordingsFolderText, recordingsFolderText2,
                recyclerView, separator, shuffleImageView);
        }
        // For example, if recyclerView is absent and every earlier required view was found, id
        // equals R.id.recyclerView and the message ends with its resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
