/*
 * A custom View that draws a row of MeterBars, which jump between random levels while playback is
 * playing and gather into a centered pair of bars when it is paused. Styling comes from XML
 * attributes read once in init, which also creates the bars and registers the view as the callback
 * of each one, so every bar change triggers invalidate. setPlaybackState stores the latest state
 * but applies it only after layout and while the view is visible. onLayout, onAttachedToWindow and
 * setVisibility(VISIBLE) each replay the stored state, so a state set early takes effect later.
 * Detaching or hiding the view detaches every bar.
 */
package audiorec.com.gui.playback.ui.playbackVuMeter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.audioRec.R
import app.entitlement.EntitlementService.Companion.themeColor as getColorFromAttr
import app.audio.Analytics.dpToPx

class PlaybackVuMeter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), MeterBar.Callback {

    private val paint = Paint()
    private var contentWidth: Float = 0.toFloat()
    private var contentHeight: Float = 0.toFloat()

    /**
     * The last state received, kept so that it can be replayed after layout, attach or show.
     */
    private var playbackState: PlaybackStateCompat? = null
    /**
     * Stays false until the first onLayout; before then the content size is zero.
     */
    private var laidOut = false

    private var barCount: Int = 0
    private var barColor: Int = 0
    private var barWidth: Float = 0.toFloat()
    private var barSpacing: Float = 0.toFloat()
    private var centerGap: Float = 0.toFloat()
    /**
     * A negative value means paused bars rise to full height; otherwise the paused bars are
     * peakOffset tall.
     */
    private var peakOffset: Float = 0.toFloat()
    private var barDuration: Long = 0
    private var releaseDuration: Long = 0

    private val bars: Array<MeterBar>

    init {
        // With no attributes nothing is read, so barCount stays 0, no bars are created and the
        // view draws nothing.
        if (attrs != null) {
            val typedArray = getContext().theme.obtainStyledAttributes(
                attrs, R.styleable.PlaybackVuMeter, 0, 0
            )
            try {
                barCount = typedArray.getInteger(
                    R.styleable.PlaybackVuMeter_vuMeterBarCount,
                    DEFAULT_BAR_COUNT
                )
                barColor = typedArray.getColor(
                    R.styleable.PlaybackVuMeter_vuMeterColor,
                    getColorFromAttr(context, R.attr.colorPrimary)
                )
                barWidth = typedArray.getDimension(
                    R.styleable.PlaybackVuMeter_vuMeterBarWidth,
                    dpToPx(
                        DEFAULT_WIDTH_DP.toFloat(), getContext()
                    )
                )
                barSpacing = typedArray.getDimension(
                    R.styleable.PlaybackVuMeter_vuMeterSpacing,
                    dpToPx(
                        DEFAULT_SPACE_DP.toFloat(), getContext()
                    )
                )
                centerGap = typedArray.getDimension(
                    R.styleable.PlaybackVuMeter_vuMeterCenterGap,
                    dpToPx(
                        DEFAULT_CENTER_GAP_DP.toFloat(), getContext()
                    )
                )
                peakOffset = typedArray.getDimension(
                    R.styleable.PlaybackVuMeter_vuMeterPeakOffset,
                    dpToPx(
                        -1f, getContext()
                    )
                )
                barDuration = typedArray.getInteger(
                    R.styleable.PlaybackVuMeter_vuMeterDuration,
                    DEFAULT_DURATION_MS
                ).toLong()
                releaseDuration = typedArray.getInteger(
                    R.styleable.PlaybackVuMeter_vuMeterReleaseDuration,
                    DEFAULT_RELEASE_DURATION_MS
                ).toLong()
            } catch (e: Exception) {
                // On a read error, the fields already read keep their values and the rest stay 0.
                Log.e(TAG, e.message, e)
            } finally {
                typedArray.recycle()
            }
        }
        // Bars are created once here, so the bar count cannot change afterwards.
        bars = Array(barCount) { MeterBar(barDuration) }
        (0 until barCount).forEach { bars[it].setCallback(this@PlaybackVuMeter) }
        paint.color = barColor
    }

    // Left edge of the bar at [offset] when all bars are centered horizontally.
    private fun barLeft(offset: Int): Float {
        // Example: a content width of 30 with 3 bars 2 wide and spaced 2 apart gives a total of 10
        // and a start of 10, so the bars sit at 10, 14 and 18.
        val startOffset = (contentWidth - (barCount * barWidth +
            (barSpacing * (barCount - 1)))) / 2
        return startOffset + offset * barWidth + offset * barSpacing
    }

    override fun onChanged() {
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        for (bar in bars) {
            bar.attach()
        }
        // Replays the stored state so the animation resumes after a re-attach.
        playbackState?.let { setPlaybackState(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        for (bar in bars) {
            bar.detach()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (bar in bars) {
            bar.draw(canvas, paint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Padding is taken off the size used for centering.
        contentWidth = (width - paddingLeft - paddingRight).toFloat()
        contentHeight = (height - paddingTop - paddingBottom).toFloat()
        laidOut = true
        playbackState?.let { setPlaybackState(it) }
    }

    fun setPlaybackState(state: PlaybackStateCompat?) {
        this.playbackState = state

        // When skipped, the state is still stored, and a later layout or show applies it.
        if (laidOut && getVisibility() == View.VISIBLE) {
            when (state?.state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    bars.indices.forEach { i ->
                        val bar = bars[i]
                        // Only IDLE bars go back to their slot; bars already moved into the paused
                        // pair keep their bounds and animate back instead.
                        if (bar.state == MeterBar.IDLE) {
                            bar.layout(
                                barLeft(i),
                                barWidth,
                                contentHeight
                            )
                        }
                        when {
                            // An outer bar that was paused slides back to its slot at full height
                            // and becomes PLAYING, so the end of that step starts its level loop;
                            // every other bar starts the loop directly.
                            i == 0 && bar.state == MeterBar.PAUSED -> bar.animateToPlaying(
                                barLeft(i),
                                0f, releaseDuration
                            )
                            i == bars.size - 1 && bar.state == MeterBar.PAUSED -> bar.animateToPlaying(
                                barLeft(i),
                                0f, releaseDuration
                            )
                            else -> bar.startLevelLoop()
                        }
                    }
                }
                // A meter without bars has no pair to slide together.
                PlaybackStateCompat.STATE_PAUSED -> if (bars.isNotEmpty()) {
                    bars.indices.forEach { i ->
                        val bar = bars[i]
                        if (bar.state == MeterBar.IDLE) {
                            bar.layout(
                                barLeft(i),
                                barWidth,
                                contentHeight
                            )
                        }
                        // Inner bars collapse to zero height and stop, and only the first and last
                        // bars form the pair.
                        if (i != 0 && i != bars.size - 1) {
                            bar.stopAnimation()
                        }
                    }
                    val left = bars.first()
                    val right = bars.last()
                    // Example: a content width of 30, bars 2 wide and a center gap of 4 give leftX
                    // = 11, with the right bar at 17.
                    val leftX = (contentWidth - (barWidth * 2 + centerGap)) / 2
                    val peakAdjustment = if (peakOffset < 0) 0f else contentHeight - peakOffset
                    // Pausing first sets PAUSED, which stops the level loop and marks these bars
                    // to slide back on resume. With one bar, both calls act on the same bar, and
                    // it ends at the right position.
                    left.pause()
                    right.pause()
                    left.animateTo(leftX, peakAdjustment, releaseDuration)
                    right.animateTo(leftX + barWidth + centerGap, peakAdjustment, releaseDuration)
                }
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        if (visibility == View.VISIBLE) {
            // attach resets each bar to IDLE, so the replayed state lays the bars out again.
            for (bar in bars) {
                bar.attach()
            }
            playbackState?.let { setPlaybackState(it) }
        } else {
            // Hiding the view cancels each bar's animation and removes its listeners.
            bars.forEach { it.detach() }
        }
    }

    companion object {
        private const val TAG = "PlaybackVuMeter"
        /**
         * The defaults apply only to attributes missing from a tag that has attributes at all.
         */
        private const val DEFAULT_BAR_COUNT = 3
        private const val DEFAULT_WIDTH_DP = 2
        private const val DEFAULT_SPACE_DP = 2
        private const val DEFAULT_CENTER_GAP_DP = 4
        private const val DEFAULT_DURATION_MS = 150
        private const val DEFAULT_RELEASE_DURATION_MS = 250
    }
}
