// Small working replacement for the tick range bar library that PlayerRangeBar extends (two range pins plus a progress thumb); no registry serves it.
package rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar of ticks from tickStart to tickEnd by tickInterval. The left and right pins select
 * a range of tick indices; a third thumb marks the progress index. A new tick set and dragging notify
 * the listener; the other setters do not.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        /** A pin or the progress thumb was pressed. */
        void onTouchStarted();

        /** The pressed pin or thumb was released. */
        void onTouchEnded();

        /** A dragged pin moved to another tick. */
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        /** The progress thumb was released, after onProgressChangeListener. */
        void onProgressTouchEnded();

        /** The progress thumb was dropped on a tick. */
        void onProgressChangeListener(RangeBar rangeBar, int progressIndex, String progressValue);
    }

    private static final int NONE = 0, LEFT = 1, RIGHT = 2, PROGRESS = 3;

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private float tickInterval = 1f;
    private int tickCount = 6;
    private int leftIndex = 0;
    private int rightIndex = 5;
    private int progressIndex = 0;
    private boolean drawTicks = true;
    private int dragged = NONE;
    private OnRangeBarChangeListener listener;

    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        int accent = 0xFF009688;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            accent = value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        }
        barPaint.setColor(0xFFBDBDBD);
        barPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(accent);
        rangePaint.setStrokeWidth(4 * density);
        progressPaint.setColor(0xFF424242);
        progressPaint.setStrokeWidth(2 * density);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /** The progress thumb's tick index. */
    public int getMiddleIndex() {
        return progressIndex;
    }

    public int getTickCount() {
        return tickCount;
    }

    public float getTickStart() {
        return tickStart;
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        updateTicks();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        updateTicks();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        updateTicks();
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    public void setProgress(int index) {
        progressIndex = clamp(index);
        invalidate();
    }

    public void setLeftProgress(int index) {
        leftIndex = clamp(index);
        invalidate();
    }

    public void setRightProgress(int index) {
        rightIndex = clamp(index);
        invalidate();
    }

    /** A new tick set selects every tick again, and the listener is told the new range. */
    private void updateTicks() {
        int count = tickInterval > 0 ? Math.max(1, (int) ((tickEnd - tickStart) / tickInterval) + 1) : 1;
        boolean changed = count != tickCount || leftIndex != 0 || rightIndex != count - 1;
        tickCount = count;
        leftIndex = 0;
        rightIndex = tickCount - 1;
        progressIndex = clamp(progressIndex);
        invalidate();
        if (changed && listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, tickValue(leftIndex), tickValue(rightIndex));
        }
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    private String tickValue(int index) {
        float v = tickStart + index * tickInterval;
        return v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float xOf(int index) {
        float left = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - left;
        return tickCount < 2 ? left : left + width * index / (tickCount - 1);
    }

    private int indexAt(float x) {
        float left = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - left;
        if (tickCount < 2 || width <= 0) return 0;
        return clamp(Math.round((x - left) / width * (tickCount - 1)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (48 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(xOf(0), y, xOf(tickCount - 1), y, barPaint);
        if (drawTicks) {
            for (int i = 0; i < tickCount; i++) {
                canvas.drawCircle(xOf(i), y, 2 * density, barPaint);
            }
        }
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, rangePaint);
        canvas.drawCircle(xOf(leftIndex), y, thumbRadius(), rangePaint);
        canvas.drawCircle(xOf(rightIndex), y, thumbRadius(), rangePaint);
        float px = xOf(progressIndex);
        canvas.drawLine(px, y - 2 * thumbRadius(), px, y + 2 * thumbRadius(), progressPaint);
        canvas.drawCircle(px, y - 2 * thumbRadius(), thumbRadius() / 2, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = nearestThumb(x, event.getY());
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onTouchStarted();
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged == NONE) return false;
                moveDragged(x);
                int released = dragged;
                dragged = NONE;
                if (listener != null) {
                    listener.onTouchEnded();
                    if (released == PROGRESS) {
                        listener.onProgressChangeListener(this, progressIndex, tickValue(progressIndex));
                        listener.onProgressTouchEnded();
                    }
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The progress thumb is taken when the touch is above the bar or closer to it than to a pin. */
    private int nearestThumb(float x, float y) {
        float barY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float dl = Math.abs(x - xOf(leftIndex));
        float dr = Math.abs(x - xOf(rightIndex));
        float dp = Math.abs(x - xOf(progressIndex));
        if (y < barY - thumbRadius() || (dp < dl && dp < dr)) return PROGRESS;
        if (dl == dr) return x < xOf(leftIndex) ? LEFT : RIGHT;
        return dl < dr ? LEFT : RIGHT;
    }

    private void moveDragged(float x) {
        int index = indexAt(x);
        if (dragged == PROGRESS) {
            progressIndex = index;
            invalidate();
            return;
        }
        int left = leftIndex, right = rightIndex;
        if (dragged == LEFT) left = Math.min(index, rightIndex);
        else if (dragged == RIGHT) right = Math.max(index, leftIndex);
        else return;
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left;
            rightIndex = right;
            invalidate();
            if (listener != null) {
                listener.onRangeChangeListener(this, leftIndex, rightIndex, tickValue(leftIndex), tickValue(rightIndex));
            }
        }
    }
}
