// Stand-in for androidx.recyclerview.selection.ItemDetailsLookup (recyclerview-selection is not served by the registry).
package androidx.recyclerview.selection;

import android.view.MotionEvent;

/** Finds the item under a touch event. */
public abstract class ItemDetailsLookup<K> {

    /** @return the details of the item under the event, or null */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    boolean overItemWithSelectionKey(MotionEvent e) {
        ItemDetails<K> details = getItemDetails(e);
        return details != null && details.getPosition() >= 0 && details.getSelectionKey() != null;
    }

    /** One item: its adapter position and its selection key. */
    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();

        /** A touch here selects the item even when nothing is selected yet. */
        public boolean inSelectionHotspot(MotionEvent e) {
            return false;
        }

        public boolean inDragRegion(MotionEvent e) {
            return false;
        }
    }
}
