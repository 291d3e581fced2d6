/*
 * Gives typed access to the recorder layout's views. inflate builds the view hierarchy, and bind
 * looks up every child once by id and wraps two included sub-layouts in their own bindings. The
 * fields are final and filled in the constructor, so callers read views directly instead of
 * calling findViewById again. getRoot returns the inflated view for the host to display.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.audioRec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.binding.HintCardBinding;
import app.ui.binding.StoppedRecordingItemBinding;
import audiorec.com.gui.recorder.RecordingCardsView;
import audiorec.com.gui.views.TotalRemainingDurationTextView;

/**
 * View binding of the recorder screen (layout recorder): the record buttons, the timer, the
 * stopped-recording panel and the hint card.
 */
public final class RecorderBinding {
    private final View rootView;
    public final FloatingActionButton micButton;
    public final ImageButton pauseButton;
    public final ImageButton abortButton;
    public final ImageButton resumeButton;
    /**
     * The timer_text id is read as a Chronometer here, while RecordingCardsView looks it up as a
     * TextView. Chronometer extends TextView, so both types hold for the same view.
     */
    public final Chronometer timerText;
    public final RecordingCardsView recordingCards;
    public final TextView fileNameView;
    public final TotalRemainingDurationTextView totalRemainingDuration;
    public final View hintContainer;
    public final View recordingStoppedContainer;
    public final StoppedRecordingItemBinding recordingStopped;
    public final HintCardBinding hintLayout;

    private RecorderBinding(View root) {
        rootView = root;
        micButton = root.findViewById(R.id.mic_button);
        pauseButton = root.findViewById(R.id.pause_button);
        abortButton = root.findViewById(R.id.abort_button);
        resumeButton = root.findViewById(R.id.resume_button);
        timerText = root.findViewById(R.id.timer_text);
        recordingCards = root.findViewById(R.id.recording_cards);
        fileNameView = root.findViewById(R.id.file_name_view);
        totalRemainingDuration = root.findViewById(R.id.total_remaining_duration);
        hintContainer = root.findViewById(R.id.hint_container);
        recordingStoppedContainer = root.findViewById(R.id.recording_stopped_container);
        // The stopped panel and the hint card are bound through their own binding classes, each
        // given the root of its included layout.
        recordingStopped = StoppedRecordingItemBinding.bind(root.findViewById(R.id.recording_stopped));
        hintLayout = HintCardBinding.bind(root.findViewById(R.id.hint_layout));
    }

    public View getRoot() {
        return rootView;
    }

    public static RecorderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false and then calling addView makes the returned root the
        // inflated layout itself rather than the parent. When attachToParent is true, parent must
        // not be null, or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.recorder, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static RecorderBinding bind(View view) {
        return new RecorderBinding(view);
    }
}
