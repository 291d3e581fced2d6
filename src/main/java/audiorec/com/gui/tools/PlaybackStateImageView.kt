/*
 * An ImageView that exposes its PlaybackState as custom drawable states, so a state-list drawable
 * can show different images for paused and playing.
 */
package audiorec.com.gui.tools

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.player.PlaybackState
import com.audioRec.R

class PlaybackStateImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    var state: PlaybackState = PlaybackState.STOPPED
        set(value) {
            field = value
            // Rebuilds the drawable state so the image matches the new value at once.
            refreshDrawableState()
        }

    /**
     * PAUSED and PLAYING each reserve one extra slot and merge their attribute into it; every
     * other state adds nothing.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        return when {
            state === PlaybackState.PAUSED -> {
                super.onCreateDrawableState(extraSpace + 1).apply {
                    mergeDrawableStates(this, pausedStateSet)
                }
            }
            state === PlaybackState.PLAYING -> {
                super.onCreateDrawableState(extraSpace + 1).apply {
                    mergeDrawableStates(this, playingStateSet)
                }
            }
            else -> {
                super.onCreateDrawableState(extraSpace)
            }
        }
    }

    companion object {
        private val pausedStateSet = intArrayOf(R.attr.state_paused)
        private val playingStateSet = intArrayOf(R.attr.state_playing)
    }
}
