/*
 * Maps a touch point to the child view under it, then to that view's holder, which supplies the
 * item details.
 */
package recordinglist

import adapter.BaseViewHolder
import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import app.recording3.Recording

/** Finds the recording row under a touch. */
class DetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Recording>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<Recording>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
        // A touch between rows, or a holder that is not a BaseViewHolder, gives null.
        return (recyclerView.getChildViewHolder(view) as? BaseViewHolder)?.getItemDetails()
    }
}
