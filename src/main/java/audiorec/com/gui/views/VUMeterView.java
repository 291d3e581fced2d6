/*
 * Draws an audio level meter, either as a solid fill or as a column or row of discrete bars, from
 * levels pushed through LevelListener. onLevelChanged posts each level to a handler, where
 * updateLevel picks the mix, left or right level from the side, the input state and the channel
 * swap setting, and maps it to a percentage between minLevel and maxLevel before asking for a
 * redraw. onSizeChanged works out the bar count, width and gap that onDraw and drawBars use. XML
 * attributes choose the channel side, the orientation, solid mode and the bar color.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import audiorec.com.audioreccommons.utils.SeekSettings;
import audiorec.com.audioreccommons.utils.Tracker;
import audiorec.com.audioreccommons.data.AudioLevel;
import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.recording.RecordingState;
import audiorec.com.audioreccommons.data.recording.RecordingStateHolder;
import audiorec.com.gui.Styleables;
import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.R;

public class VUMeterView extends View implements LevelListener {

    public enum Orientation {
        Portrait,
        Landscape;
    }

    /**
     * Both bounds are public static and so shared by every meter; a raw level of 65 maps to (65 -
     * 30) * 100 / 70 = 50 percent.
     */
    public static int maxLevel = 100;
    public static int minLevel = 30;

    /**
     * Percentage of the range; raw levels are not clamped, so it can fall below 0 or go above 100,
     * and the bar path clamps it when drawing.
     */
    private int level;

    private Paint backgroundPaint;
    private Paint strokePaint;
    private Paint levelPaint;

    private Rect rect = new Rect();

    private int barWidth;
    private int barGap;
    private int barCount;
    private int offset;

    /**
     * When false, updateLevel ignores incoming levels, including the zero level sent by clear.
     */
    private boolean updatesEnabled = true;
    private Side side = Side.Left;

    private Orientation orientation = Orientation.Portrait;
    private boolean solid = false;
    private int barColor;
    /**
     * Created on the constructing thread, normally the UI thread, so posted level updates run
     * there.
     */
    private Handler handler = new Handler();

    public VUMeterView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public VUMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, Styleables.Attrs.VUMeterView, 0, 0);
            boolean useLeftChannel = false;
            boolean landscape = false;
            try {
                // Channel index 0 selects the left side and any other value selects the right;
                // orientation index 1 selects landscape.
                int channelIndex = arr.getInteger(0, 0);
                useLeftChannel = channelIndex == 0;
                int orientationIndex = arr.getInteger(1, 0);
                landscape = orientationIndex == 1;
                this.solid = arr.getBoolean(2, false);
                this.barColor = arr.getColor(3, 0);
            } finally {
                arr.recycle();
            }

            this.side = useLeftChannel ? Side.Left : Side.Right;
            this.orientation = landscape ? Orientation.Landscape : Orientation.Portrait;
        }

        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.strokePaint.setStyle(Paint.Style.STROKE);

        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.vu_meter_background));
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.vu_meter_background_stroke));
        // A bar color of 0 counts as unset and falls back to white, so a fully transparent color
        // from XML also ends up white.
        int color = this.barColor != 0 ? barColor : ContextCompat.getColor(getContext(), android.R.color.white);
        levelPaint.setColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.isInEditMode()) {
            return;
        }

        // These are the content sizes inside the padding, not the padding itself.
        final int paddingHorizontal = w - (getPaddingLeft() + getPaddingRight());
        final int paddingVertical = h - (getPaddingTop() + getPaddingBottom());

        //init bars
        int desiredBarWidth = (int) AudioRecApplication.getInstance().getResources().getDimension(R.dimen.vu_meter_square_width);
        if (this.orientation == Orientation.Portrait) {
            // Integer division gives the whole number of bar cells that fit; e.g. 250 px at 40 px
            // per cell gives 6 bars.
            barCount = (int) Math.ceil(paddingVertical / desiredBarWidth);
        } else {
            barCount = (int) Math.ceil(paddingHorizontal / desiredBarWidth);
        }

        // A quarter of each cell is gap; e.g. a 40 px cell gives a 10 px gap and a 30 px bar.
        barGap = desiredBarWidth / 4;
        barWidth = desiredBarWidth - barGap;
        if (orientation == Orientation.Portrait) {
            // Half of the space left after the bars and the gaps; e.g. 6 bars of 30 px with 5 gaps
            // of 10 px use 230 px, leaving an offset of (250 - 230) / 2 = 10.
            offset = (paddingVertical - ((barWidth * barCount) + (barGap * (barCount - 1)))) / 2;
        } else {
            offset = (paddingHorizontal - ((barWidth * barCount) + (barGap * (barCount - 1)))) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.isInEditMode()) {
            return;
        }

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        // The whole area is filled with the level color, then the part above the level is covered
        // with the background color; e.g. level 40 with h 200 leaves an 80 px level band at the
        // bottom.
        if (this.solid) {
            //backgound
            rect.left = getPaddingLeft();
            rect.right = w - getPaddingRight();
            rect.bottom = h;
            rect.top = getPaddingTop();
            canvas.drawRect(rect, this.levelPaint);

            //actual level
            int currentHeight = (level * h) / 100;
            rect.left = getPaddingLeft();
            rect.right = w - getPaddingRight();
            rect.bottom = h - currentHeight;
            rect.top = getPaddingTop();
            canvas.drawRect(rect, this.backgroundPaint);
        } else {
            //draw discreet bars
            int lit = (barCount * level) / 100;
            if (lit > barCount) {
                lit = barCount;
            }
            if (lit < 0) {
                lit = 0;
            }
            drawBars(canvas, lit, h, w);
        }
    }

    private void drawBars(Canvas canvas, final int lit, final int h, final int w) {
        if (this.orientation == Orientation.Portrait) {
            // Portrait draws every bar from the bottom upward, with unlit bars in the background
            // color.
            int y = h - getPaddingBottom();
            for (int i = 0; i < barCount; ++i) {
                final Paint paint = barPaint(i, lit);
                drawBar(canvas, w - getPaddingRight(), y - barWidth, getPaddingLeft(), y, paint);
                y -= barWidth + barGap;
            }
        } else {
            int x;
            if (Tracker.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                // getPaddingStart exists only from JELLY_BEAN_MR1.
                x = getPaddingStart();
            } else {
                x = getPaddingLeft();
            }

            for (int i = 0; i < barCount; ++i) {
                final Paint paint = barPaint(i, lit);
                // Landscape draws only lit bars, advancing from the start padding one bar and one
                // gap at a time.
                if (paint == backgroundPaint) {
                    // unlit bars are not drawn
                    continue;
                }

                drawBar(canvas, x + barWidth, getPaddingTop(), x, h - getPaddingBottom(), paint);

                if (paint == backgroundPaint) {
                    drawBar(canvas, x + barWidth, getPaddingTop(), x, h - getPaddingBottom(), strokePaint);
                } else {
                    x += barWidth + barGap;
                }
            }
        }
    }

    private Paint barPaint(final int i, final int lit) {
        // Bars with an index below lit use the level color, so lighting always grows from the
        // first bar.
        return (i >= lit) ? backgroundPaint : levelPaint;
    }

    private void drawBar(Canvas canvas, int right, int top, int left, int bottom, final Paint paint) {
        rect.left = left;
        rect.right = right;
        rect.bottom = bottom;
        rect.top = top;
        canvas.drawRect(rect, paint);
    }

    private void updateLevel(final AudioLevel audioLevel) {
        if (!this.updatesEnabled) {
            return;
        }

        //Use level
        int rawLevel = audioLevel.getMixLevel();
        final RecordingState state = RecordingStateHolder.getInstance().getState();
        if (state.getInput().isActive() && SeekSettings.isChannelSwapEnabled()) {
            switch (side) {
                case Left:
                    rawLevel = audioLevel.getLeftLevel();
                    break;
                case Right:
                    rawLevel = audioLevel.getRightLevel();
                    break;
            }
        }

        //When the input is not active, the level of the right side is set to zero.
        if (!state.getInput().isActive()) {
            switch (side) {
                case Right:
                    rawLevel = 0;
                    break;
            }
        }

        final int oldLevel = this.level;
        this.level = (rawLevel - minLevel) * 100 / (maxLevel - minLevel);
        // Old and new lit bar counts; a redraw is requested only if either is above zero.
        int oldDelta = barCount * oldLevel / 100;
        int newDelta = barCount * this.level / 100;
        int oldDeltaPixels = (barWidth * oldDelta) + (oldDelta * (barGap - 1));
        int newDeltaPixels = (barWidth * newDelta) + ((barGap - 1) * newDelta);
        Rect updateRect = new Rect();
        if (this.orientation == Orientation.Portrait) {
            updateRect.left = getPaddingLeft();
            updateRect.right = getWidth() - getPaddingRight();
            updateRect.bottom = getHeight() - Math.min(oldDeltaPixels, newDeltaPixels);
            updateRect.top = getHeight() - Math.max(oldDeltaPixels, newDeltaPixels);
        } else {
            updateRect.left = Math.min(oldDeltaPixels, newDeltaPixels);
            updateRect.right = Math.max(oldDeltaPixels, newDeltaPixels);
            updateRect.bottom = getBottom();
            updateRect.top = getTop();
        }

        // A redraw is requested while at least one bar is or was lit, so falling to zero bars (and
        // clear()) removes the fill.
        if (newDelta > 0 || oldDelta > 0) {
            invalidate();
        }
    }

    @Override
    public void onLevelChanged(final AudioLevel audioLevel) {
        // Levels can arrive on another thread, so the update is posted to the handler and the
        // level field and invalidate are only touched there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateLevel(audioLevel);
            }
        });
    }

    //May be used to clear the level (remove the VU meter fill)
    @Override
    public void clear() {
        // A raw level of 0 maps to (0 - 30) * 100 / 70 = -42 percent, which lights no bars; it
        // goes through the same path, so it does nothing while updates are disabled.
        onLevelChanged(new AudioLevel(0));
    }

    public void enableUpdates() {
        this.updatesEnabled = true;
    }

    public void disableUpdates() {
        this.updatesEnabled = false;
    }

    //Manually resets level
    public void resetLevel() {
        // Unlike clear, this skips the handler and the updatesEnabled check, so it must be called
        // on the UI thread.
        this.level = 0;
        this.invalidate();
    }

    /**
     * Chooses which channel level is used when channel swap applies; the right side also reads
     * zero while the input is inactive.
     */
    private enum Side {
        Right, Left
    }

}
