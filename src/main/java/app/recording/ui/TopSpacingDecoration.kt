/*
 * Adds a fixed gap, in pixels, above every item of a RecyclerView.
 */
package app.recording.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TopSpacingDecoration(@get:androidx.annotation.Px private val topSpacing: Int) :
    RecyclerView.ItemDecoration() {
    public override fun getItemOffsets(
        outRect: Rect, view: android.view.View, parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Only the top offset is set; the other sides keep the values passed in.
        outRect.top = topSpacing
    }
}
