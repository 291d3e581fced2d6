/*
 * Moves the bottom view by each scroll's vertical delta, clamped between fully shown and its own
 * height.
 */
package app.velretor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Slides the bottom controls out of the way while the list scrolls down and back while it scrolls
 * up; the presenter slides them fully back when playback starts.
 */
class RecyclerViewScrollListener(
    private val bottomLayout: View,
    private val presenter: PlayerPresenter
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Keeps the controls while something plays, so the playing recording stays controllable.
        if (presenter.playbackControls.isPlaying) return
        // Scrolling down raises translationY: height 120, offset 100 and dy 50 give 150, clamped
        // to 120.
        bottomLayout.translationY = (bottomLayout.translationY + dy).coerceIn(0f, bottomLayout.height.toFloat())
    }
}
