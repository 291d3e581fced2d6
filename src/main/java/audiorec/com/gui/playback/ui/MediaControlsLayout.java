/*
 * Hosts the playback buttons and sends every click to a PlaybackCallbacks target through one
 * shared listener. onFinishInflate finds the buttons and any larger touch areas present, and gives
 * each one that listener. After the first layout pass it also shifts the rewind and forward labels
 * so they sit centred under their buttons. setCallback supplies the target and fills both labels
 * with the step lengths, so it must run after inflation. setPlaying switches the play button
 * between its play and pause icons.
 */
package audiorec.com.gui.playback.ui;

import app.audio.files.AppNotifications;
import app.playback2.PlaybackCallbacks;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.audioRec.R;

public class MediaControlsLayout extends ConstraintLayout {

	private ImageView playButton;
	private ButtonClickListener clickListener;
	private boolean autoHide;
	private PlaybackCallbacks callback;
	private TextView prevButtonDescription;
	private TextView nextButtonDescription;


	public MediaControlsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(attrs);
	}


	/**
	 * Shows the pause icon while playing and the play icon otherwise.
	 */
	private void updatePlayIcon(boolean playing) {
		playButton.setImageResource(playing ? R.drawable.ic_pause_circle_vector : R.drawable.ic_play_circle_vector);
	}


	private void readStyleAttributes(AttributeSet attrs) {
		// Created before the attrs check so that it exists even when attrs is null, since
		// onFinishInflate attaches it to every button.
		clickListener = new ButtonClickListener();
		if (attrs != null) {
			TypedArray a = getContext()
					.obtainStyledAttributes(
							attrs,
							R.styleable.MediaControlsLayout,
							0, 0);

			try {
				autoHide = a.getBoolean(R.styleable.MediaControlsLayout_mediaControlsAutoHide, false) ;
			} finally {
				a.recycle();
			}
		}
	}


	public void setPlaying(boolean b) {
		updatePlayIcon(b);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if (!isInEditMode()) {
			playButton = findViewById(R.id.playButton);
			final View rewindButton = findViewById(R.id.rewindButton);
			final View forwardButton = findViewById(R.id.forwardButton);
			final View previousButton = findViewById(R.id.previous_button);
			final View nextButton = findViewById(R.id.next_button);
			prevButtonDescription = findViewById(R.id.prevButtonDescription);
			nextButtonDescription = findViewById(R.id.nextButtonDescription);

			// setup click listeners
			View v = findViewById(R.id.rewind_button_touch_area);
			// Touch areas are optional in the layout. Each one found shares the listener, whose
			// switch maps it to the same action as its visible button.
			if (v != null)
				v.setOnClickListener(clickListener);
			if ((v = findViewById(R.id.previous_button_touch_area)) != null)
				v.setOnClickListener(clickListener);
			if ((v = findViewById(R.id.play_button_touch_area)) != null)
				v.setOnClickListener(clickListener);
			if ((v = findViewById(R.id.next_button_touch_area)) != null)
				v.setOnClickListener(clickListener);
			if ((v = findViewById(R.id.fast_forward_button_touch_area)) != null)
				v.setOnClickListener(clickListener);


			// playButton has no null check, unlike the other buttons, so the layout must contain
			// it.
			playButton.setOnClickListener(clickListener);

			// setup TextView position under element
			if (rewindButton != null) {
				rewindButton.setOnClickListener(clickListener);

				// Widths are known only after layout, so the margin is computed in a global layout
				// listener. Removing the listener on its first call adds the padding once, where
				// later layout passes would otherwise keep adding it. For example, a 96 px button
				// and a 40 px label give (96 - 40) / 2 = 28 px more start margin. A label wider
				// than the button gives negative padding and moves toward the start.
				rewindButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// remove this listener:
						rewindButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						// get reference to controlled TextView element
						TextView tv = findViewById(R.id.prevButtonDescription);

						if (tv != null) {
							// calculate new start margin position for TextView element
							int padding = (rewindButton.getWidth() - tv.getWidth()) / 2;
							ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tv.getLayoutParams();
							int marginStart = params.getMarginStart() + padding;
							params.setMarginStart(marginStart);
							tv.setLayoutParams(params);
						}
					}
				});
			}
			if (forwardButton != null) {
				forwardButton.setOnClickListener(clickListener);

				// Same centring as for rewind, applied to nextButtonDescription under the forward
				// button.
				forwardButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// remove this listener
						forwardButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						// get reference to controlled TextView element
						TextView tv = findViewById(R.id.nextButtonDescription);

						if (tv != null) {
							// calculate new start margin position for TextView element
							int padding = (forwardButton.getWidth() - tv.getWidth()) / 2;
							ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tv.getLayoutParams();
							int marginStart = params.getMarginStart() + padding;
							params.setMarginStart(marginStart);
							tv.setLayoutParams(params);
						}
					}
				});
			}
			if (previousButton != null) {
				previousButton.setOnClickListener(clickListener);
			}
			if (nextButton != null) {
				nextButton.setOnClickListener(clickListener);
			}
		}
	}


	/**
	 * May be null; clicks are then ignored. Set at each start of the player, so the labels are
	 * formatted here with the rewind and forward steps that Settings holds.
	 */
	public void setCallback(PlaybackCallbacks callback) {
		this.callback = callback;
		// Both labels are bound in onFinishInflate only outside edit mode, and each string is
		// formatted with its own step value read from AppNotifications.
		prevButtonDescription.setText(getContext().getString(R.string.minus_5_sec, AppNotifications.getRewindStepSeconds(getContext())));
		nextButtonDescription.setText(getContext().getString(R.string.plus_5_sec, AppNotifications.getForwardStepSeconds(getContext())));
	}


	private class ButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Each action has two ids, the visible button and its touch area. Any other id does
			// nothing.
			switch (v.getId()) {
				case R.id.rewindButton:
				case R.id.rewind_button_touch_area:
					if (callback != null) {
						callback.onRewind();
					}
					break;
				case R.id.previous_button:
				case R.id.previous_button_touch_area:
					if (callback != null)
						callback.onPrevious();
					break;
				case R.id.playButton:
				case R.id.play_button_touch_area:
					if (callback != null) {
						callback.onPlayPause();
					}
					break;
				case R.id.next_button:
				case R.id.next_button_touch_area:
					if (callback != null)
						callback.onNext();
					break;
				case R.id.forwardButton:
				case R.id.fast_forward_button_touch_area:
					if (callback != null)
						callback.onForward();
					break;
			}
		}
	}
}
