/*
 * Drives a row of playback buttons, play/pause, rewind, forward, previous and next, by passing
 * clicks to the UserSession singleton, and keeps the play button icon in step with the playback
 * state. After inflation one shared click listener is wired to every button found, and the
 * optional description labels under rewind and forward are shifted once their widths are known.
 * Attaching registers with PlaybackEvents and sets the icon from the current state, and detaching
 * unregisters. The PlaybackListener callbacks then switch between the play and pause icons, and
 * onCompletion stops the session.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import audiorec.com.audioreccommons.utils.SeekSettings;
import audiorec.com.audioreccommons.utils.Tracker;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackListener;
import audiorec.com.gui.bussinessLogic.interfaces.Player.PlaybackState;
import audiorec.com.gui.bussinessLogic.managers.UserSession;
import audiorec.com.gui.services.PlaybackEvents;

import com.audioRec.R;

public class MediaControlsLayout extends RelativeLayout implements MediaPlayer.OnCompletionListener, PlaybackListener {
    private ImageButton playButton;
    /**
     * A single listener serves every button and tells them apart by view id, so a button only
     * works if its id is one of those checked in ButtonClickListener.
     */
    private ButtonClickListener clickListener;

    /**
     * Shared drawable ids for the two play button states; the play icon is shown whenever playback
     * is not in STATE_PLAYING.
     */
    private static int playIcon = R.drawable.ic_media_play;
    private static int pauseIcon = R.drawable.ic_media_pause;

    public MediaControlsLayout(Context context) {
        super(context);
        this.clickListener = new ButtonClickListener();
    }

    public MediaControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.clickListener = new ButtonClickListener();
    }

    public MediaControlsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.clickListener = new ButtonClickListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (this.isInEditMode()) {
            return;
        }

        // The play button is used without a null check here and in every playback callback, so the
        // layout must contain it, while the other four buttons are optional.
        this.playButton = (ImageButton) this.findViewById(R.id.playButton);
        final View rewindButton = this.findViewById(R.id.rewindButton);
        final View forwardButton = this.findViewById(R.id.forwardButton);
        final View previousButton = findViewById(R.id.previous_button);
        final View nextButton = findViewById(R.id.next_button);
        this.playButton.setOnClickListener(this.clickListener);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this.clickListener);
            // Widths are zero before layout, so the label centering waits for the first global
            // layout and removes its own listener at once, so that it runs only once.
            rewindButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from JELLY_BEAN; older versions use
                    // the deprecated removeGlobalOnLayoutListener name.
                    if (Tracker.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        rewindButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rewindButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    final TextView tv = (TextView) findViewById(R.id.prevButtonDescription);
                    if (tv != null) {
                        // The label's start edge moves by half the width difference; e.g. a 96 px
                        // button and a 60 px label give an offset of 18 px, and a label wider than
                        // its button gives a negative offset.
                        int offset = (rewindButton.getWidth() - tv.getWidth()) / 2;
                        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                        // setMarginStart exists only from JELLY_BEAN_MR1; the older branch changes
                        // leftMargin instead.
                        if (Tracker.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                            lp.setMarginStart(offset + lp.getMarginStart());
                            tv.setLayoutParams(lp);
                        } else {
                            lp.leftMargin += offset;
                        }
                    }
                }
            });
        }

        if (forwardButton != null) {
            forwardButton.setOnClickListener(this.clickListener);
            forwardButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Tracker.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        forwardButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        forwardButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    final TextView tv = (TextView) findViewById(R.id.nextButtonDescription);
                    if (tv != null) {
                        // Same centering as for the rewind label, using the forward button's
                        // width.
                        int offset = (forwardButton.getWidth() - tv.getWidth()) / 2;
                        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                        if (Tracker.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                            lp.setMarginStart(offset + lp.getMarginStart());
                            tv.setLayoutParams(lp);
                        } else {
                            lp.leftMargin += offset;
                        }
                    }
                }
            });
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(this.clickListener);
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(this.clickListener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor nothing is registered and the play button is not looked up.
        if (this.isInEditMode()) {
            return;
        }

        // Registration here is paired with unregister in onDetachedFromWindow, so the view only
        // gets playback events while it is attached.
        PlaybackEvents.getInstance().register(this);
        // Events that fired while the view was detached were missed, so the icon is set from the
        // session's current state.
        if (UserSession.getInstance().getPlaybackState() == PlaybackState.STATE_PLAYING) {
            this.playButton.setImageResource(pauseIcon);
        } else {
            this.playButton.setImageResource(playIcon);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PlaybackEvents.getInstance().unregister(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes can arrive before onFinishInflate or in the layout editor, when the
        // play button has not been looked up yet.
        if (this.playButton == null) {
            return;
        }
        final boolean isPlaying = UserSession.getInstance().getPlaybackState() == PlaybackState.STATE_PLAYING;
        playButton.setImageResource(isPlaying ? pauseIcon : playIcon);
    }

    /**
     * Being static, the listener holds no reference to the layout; every action goes through the
     * UserSession singleton.
     */
    private static class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.playButton) {
                UserSession.getInstance().togglePlayback();
            } else if (id == R.id.rewindButton) {
                // Seconds are turned into milliseconds and the target is clamped at 0; e.g.
                // position 3000 ms with a 10 s rewind gives max(0, -7000) = 0.
                final int prev = Math.max(0, UserSession.getInstance().getPosition() - 1000 * SeekSettings.getRewindSeconds());
                UserSession.getInstance().seekTo(prev);
            } else if (id == R.id.forwardButton) {
                // The forward target is not capped at the track duration here.
                final int next = UserSession.getInstance().getPosition() + 1000 * SeekSettings.getForwardSeconds();
                UserSession.getInstance().seekTo(next);
            } else if (id == R.id.previous_button) {
                UserSession.getInstance().previous();
            } else if (id == R.id.next_button) {
                UserSession.getInstance().next();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //stop playback
        Log.d(MediaControlsLayout.class.getName(), "Sending ACTION to PlayerService -> MSG_STOP_PLAYER");
        // When the media player reports the end of playback, the session is stopped.
        UserSession.getInstance().stop();
    }

    @Override
    public void onPlaying() {
        // Each state callback swaps the icon and asks for a redraw and a new layout pass.
        this.playButton.setImageResource(pauseIcon);
        this.invalidate();
        this.requestLayout();
    }

    @Override
    public void onResumed() {
        this.playButton.setImageResource(pauseIcon);
        this.invalidate();
        this.requestLayout();
    }

    @Override
    public void onPaused() {
        this.playButton.setImageResource(playIcon);
        this.invalidate();
        this.requestLayout();
    }

    @Override
    public void onStopped() {
        this.playButton.setImageResource(playIcon);
        this.invalidate();
        this.requestLayout();
    }

    @Override
    public void onReset() {
        this.playButton.setImageResource(playIcon);
        this.invalidate();
        this.requestLayout();
    }

    @Override
    public void onProgress() {
        //nothing to do
    }
}
