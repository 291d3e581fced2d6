/*
 * Pairs a PlayerSeekBar with two text views, one for elapsed time and one for the recording's
 * total duration. onFinishInflate binds the three views and, when a colour attribute was given,
 * tints the seek bar's progress drawable. The elapsed text follows the seek bar's progress events
 * once startTracking adds the listener. The duration text follows media controller callbacks
 * registered through setMediaBrowserHelper. stopTracking removes the listener, then release
 * unregisters the callback and disconnects the seek bar.
 */
package audiorec.com.gui.playback.ui;

import app.audio.Analytics;
import app.media.MediaBrowserHelper;
import app.playback2.ProgressListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.BaseBundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.audioRec.R;

/**
 * Klasa implementująca Layout zawierający komponent PlayerSeekBar oraz TextViews
 * przedstawiające upłynący i całkowity czas nagrania.
 */
public class CustomSeekBarLayout extends RelativeLayout {

	/**
	 * Read from customSeekBarColor with 0 as the default; bindViews tints only a non-zero value,
	 * so a fully transparent colour counts as unset.
	 */
	private int seekBarColor;

	/** Uchwyt do komponentu odpowiedzialnego za wygląd i zachowanie paska postępu */
	protected PlayerSeekBar seekBar;

	/** Wyświetla upłynięty czas nagrania */
	protected TextView progressText;

	/** Wyświetla całkowity czas nagrania */
	protected TextView durationText;

	/**
	 * Created for each non-null helper passed in; release clears it together with the helper.
	 */
	private DurationCallback durationCallback;
	private MediaBrowserHelper mediaBrowserHelper;

	/**
	 * A single instance, so stopTracking removes exactly the listener that startTracking added.
	 */
	private ProgressListener progressListener = new ProgressTextUpdater();


	public CustomSeekBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(attrs);
	}


	private void setup(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext()
					.getTheme()
					.obtainStyledAttributes(
							attrs,
							R.styleable.CustomSeekBarLayout,
							0, 0);

			// recycle runs in finally, so the TypedArray is returned even if getColor throws.
			try {
				seekBarColor = a.getColor(R.styleable.CustomSeekBarLayout_customSeekBarColor, 0);
			} finally {
				a.recycle();
			}
		}
	}


	/**
	 * Unregisters only when both the helper and the callback are set, but always disconnects, so
	 * seekBar must already have been bound by bindViews.
	 */
	public void release() {
		if (mediaBrowserHelper != null && durationCallback != null) {
			mediaBrowserHelper.unregisterCallback(durationCallback);
			durationCallback = null;
			mediaBrowserHelper = null;
		}
		seekBar.disconnect();
	}


	protected void bindViews() {
		// In the layout editor preview nothing is bound and all three views stay null.
		if (!isInEditMode()) {
			seekBar = findViewById(R.id.seekBar1);
			progressText = findViewById(R.id.progress_textView);
			durationText = findViewById(R.id.totalDuration_textView);

			if (seekBarColor != 0) {
				seekBar.getProgressDrawable().setColorFilter(seekBarColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}


	public void startTracking() {
		seekBar.addListener(progressListener);
	}


	public void stopTracking() {
		seekBar.removeListener(progressListener);
		release();
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}


	/**
	 * A null helper unregisters the current callback. The seek bar receives the same value, null
	 * included, so inflation must have finished first.
	 */
	public void setMediaBrowserHelper(MediaBrowserHelper mediaBrowserHelper) {
		if (mediaBrowserHelper != null) {
			durationCallback = new DurationCallback();
			//noinspection ConstantConditions
			mediaBrowserHelper.registerCallback(durationCallback);
		} else {
			if (this.mediaBrowserHelper != null && durationCallback != null) {
				//noinspection ConstantConditions
				this.mediaBrowserHelper.unregisterCallback(durationCallback);
				durationCallback = null;
			}
		}

		this.mediaBrowserHelper = mediaBrowserHelper;
		seekBar.setMediaBrowserHelper(mediaBrowserHelper);
	}


	private class ProgressTextUpdater implements ProgressListener {

		@Override
		public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
			progressText.setText(Analytics.formatTime(progress));
		}
	}


	private class DurationCallback extends MediaControllerCompat.Callback {

		private long duration;


		private void updateDurationText() {
			durationText.setText(Analytics.formatTime(duration));
		}


		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			super.onMetadataChanged(metadata);
			// Null metadata resets the duration to 0, which clears the total shown.
			if (metadata == null) {
				this.duration = 0;
			} else {
				this.duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
			}
			updateDurationText();
		}


		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			super.onPlaybackStateChanged(state);
			// Only while playing, and only when the extras carry a duration under the metadata
			// key; -1 marks it absent. For example, a stored 0 and extras holding 120000 update
			// the text once, and a repeat of 120000 is skipped.
			if (state != null &&
					state.getState() == PlaybackStateCompat.STATE_PLAYING) {

				BaseBundle extras = state.getExtras();
				if (extras != null) {
					long newDuration = extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
					if (newDuration != -1 && newDuration != duration) {
						this.duration = newDuration;
						updateDurationText();
					}
				}
			}
		}
	}
}
