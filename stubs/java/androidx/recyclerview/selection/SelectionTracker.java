// Stand-in for androidx.recyclerview.selection.SelectionTracker (recyclerview-selection is not served by the registry).
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selection of a RecyclerView's items. A long press on an item starts the selection;
 * while something is selected a tap toggles the tapped item. Observers hear of every change, and
 * the adapter gets notifyItemChanged(position, SELECTION_CHANGED_MARKER) for each changed item.
 */
public class SelectionTracker<K> {
    public static final String SELECTION_CHANGED_MARKER = "Selection-Changed";
    private static final String STATE_PREFIX = "androidx.recyclerview.selection:";

    private final Selection<K> mSelection = new Selection<>();
    private final List<SelectionObserver<K>> mObservers = new ArrayList<>();
    private final String mSelectionId;
    private final RecyclerView mRecyclerView;
    private final ItemKeyProvider<K> mKeyProvider;
    private final ItemDetailsLookup<K> mDetailsLookup;
    private final StorageStrategy<K> mStorage;
    private final SelectionPredicate<K> mPredicate;

    SelectionTracker(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                     ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage,
                     SelectionPredicate<K> predicate) {
        mSelectionId = selectionId;
        mRecyclerView = recyclerView;
        mKeyProvider = keyProvider;
        mDetailsLookup = detailsLookup;
        mStorage = storage;
        mPredicate = predicate;
        recyclerView.addOnItemTouchListener(new TouchHandler());
    }

    public void addObserver(SelectionObserver<K> observer) {
        mObservers.add(observer);
    }

    public boolean hasSelection() {
        return !mSelection.isEmpty();
    }

    public Selection<K> getSelection() {
        return mSelection;
    }

    public boolean isSelected(K key) {
        return key != null && mSelection.contains(key);
    }

    /** @return true if the key was not selected and now is */
    public boolean select(K key) {
        if (key == null || mSelection.contains(key) || !mPredicate.canSetStateForKey(key, true)) return false;
        if (!mPredicate.canSelectMultiple() && hasSelection()) clearSelection();
        mSelection.mSelection.add(key);
        notifyItemStateChanged(key, true);
        notifySelectionChanged();
        return true;
    }

    /** @return true if the key was selected and now is not */
    public boolean deselect(K key) {
        if (key == null || !mSelection.contains(key) || !mPredicate.canSetStateForKey(key, false)) return false;
        mSelection.mSelection.remove(key);
        notifyItemStateChanged(key, false);
        notifySelectionChanged();
        return true;
    }

    /** @return true if anything was selected */
    public boolean clearSelection() {
        if (!hasSelection()) return false;
        List<K> cleared = new ArrayList<>(mSelection.mSelection);
        mSelection.mSelection.clear();
        for (K key : cleared) notifyItemStateChanged(key, false);
        notifySelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        if (state == null || mSelection.isEmpty()) return;
        state.putBundle(STATE_PREFIX + mSelectionId, mStorage.asBundle(mSelection));
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null) return;
        Bundle stored = state.getBundle(STATE_PREFIX + mSelectionId);
        if (stored == null) return;
        Selection<K> restored = mStorage.asSelection(stored);
        if (restored == null || restored.isEmpty()) return;
        for (K key : restored) {
            if (!mSelection.contains(key) && mPredicate.canSetStateForKey(key, true)) {
                mSelection.mSelection.add(key);
                notifyItemStateChanged(key, true);
            }
        }
        for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) observer.onSelectionRestored();
    }

    private void notifyItemStateChanged(K key, boolean selected) {
        int position = mKeyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
        }
        for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) observer.onItemStateChanged(key, selected);
    }

    private void notifySelectionChanged() {
        for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) observer.onSelectionChanged();
    }

    /** Long press selects the item under the finger; taps toggle items while a selection exists. */
    private class TouchHandler implements RecyclerView.OnItemTouchListener {
        private boolean mConsumeUntilUp;
        private final GestureDetector mDetector = new GestureDetector(mRecyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        K key = keyAt(e);
                        if (key != null) {
                            select(key);
                            mConsumeUntilUp = true;
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // A tap never starts a selection here, even in an item's selection
                        // hotspot; the library selects an item tapped in its hotspot when nothing
                        // is selected.
                        if (!hasSelection()) return false;
                        K key = keyAt(e);
                        if (key == null) return false;
                        if (isSelected(key)) deselect(key);
                        else select(key);
                        mConsumeUntilUp = true;
                        return true;
                    }
                });

        private K keyAt(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = mDetailsLookup.getItemDetails(e);
            return details == null || details.getPosition() < 0 ? null : details.getSelectionKey();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mConsumeUntilUp = false;
            mDetector.onTouchEvent(e);
            // Once the gesture was taken for selection, the item's own click must not fire.
            return mConsumeUntilUp;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mConsumeUntilUp = false;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /** Hears of selection changes. */
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }

        /**
         * This stub never calls it and does not watch the adapter's data; the library calls it
         * when the adapter's data set changes.
         */
        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    /** Decides which items may be selected. */
    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    /** Builds a tracker over a RecyclerView and its adapter. */
    public static final class Builder<K> {
        private final String mSelectionId;
        private final RecyclerView mRecyclerView;
        private final ItemKeyProvider<K> mKeyProvider;
        private final ItemDetailsLookup<K> mDetailsLookup;
        private final StorageStrategy<K> mStorage;
        private SelectionPredicate<K> mPredicate = new SelectionPredicate<K>() {
            @Override
            public boolean canSetStateForKey(K key, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSetStateAtPosition(int position, boolean nextState) {
                return true;
            }

            @Override
            public boolean canSelectMultiple() {
                return true;
            }
        };

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storageStrategy) {
            // No argument checks here; the library's Builder throws when the id is blank or the
            // RecyclerView, its adapter or another argument is null.
            mSelectionId = selectionId;
            mRecyclerView = recyclerView;
            mKeyProvider = keyProvider;
            mDetailsLookup = detailsLookup;
            mStorage = storageStrategy;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            mPredicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(mSelectionId, mRecyclerView, mKeyProvider, mDetailsLookup, mStorage, mPredicate);
        }
    }
}
