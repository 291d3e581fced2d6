/*
 * Shows the session's playback position on a CustomSeekBarLayout child, with the bar's max set to
 * the track duration and its progress set to the current position, and both values shown as text
 * through Tracker.formatDuration. After inflation the display is filled once and the view is
 * hidden. When it is attached while the session is in STATE_PLAYING, it is refreshed and made
 * visible. updateDisplay is public and reads UserSession afresh on each call, so outside code can
 * call it repeatedly to advance the bar.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import audiorec.com.audioreccommons.utils.Tracker;
import audiorec.com.gui.bussinessLogic.interfaces.Player.PlaybackState;
import audiorec.com.gui.bussinessLogic.managers.UserSession;

import com.audioRec.R;

public class PlayerSeekBarLayout extends RelativeLayout {

    private CustomSeekBarLayout seekBarLayout;

    public PlayerSeekBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlayerSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerSeekBarLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.initViews();
    }

    protected void initViews() {
        if (this.isInEditMode()) {
            return;
        }

        // The child with id custom_seekbar must be a CustomSeekBarLayout; children finish
        // inflating before their parent, so its seekBar and labels are already looked up when
        // updateDisplay uses them.
        this.seekBarLayout = (CustomSeekBarLayout) findViewById(R.id.custom_seekbar);
        this.updateDisplay();
        // INVISIBLE keeps the space reserved in the layout, unlike GONE, so nothing around it
        // moves when it is shown.
        setVisibility(View.INVISIBLE);
    }

    private void refresh() {
        updateDisplay();
    }

    public void updateDisplay() {
        //total and max length
        int totalLength = UserSession.getInstance().getDuration();
        String durationString = Tracker.formatDuration((long) totalLength);
        this.seekBarLayout.setTotal(durationString);
        // Dividing by 1 leaves the value unchanged, so one seek bar step equals one unit of
        // getDuration, and max and progress use the same unit.
        int maxProgress = totalLength / 1;
        this.seekBarLayout.seekBar.setMax(maxProgress);

        //current position
        int currentPosition = UserSession.getInstance().getPosition();
        int currentProgress = currentPosition / 1;
        this.seekBarLayout.seekBar.setProgress(currentProgress);
        String progressString = Tracker.formatDuration((long) currentPosition);
        // This writes the formatted position into the child's name label.
        this.seekBarLayout.setProgress(progressString);
    }

    public void stopUpdates() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only an attach during active playback makes the bar visible; otherwise it keeps the
        // INVISIBLE state set in initViews.
        if (UserSession.getInstance().getPlaybackState() == PlaybackState.STATE_PLAYING) {
            refresh();
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        stopUpdates();
    }
}
