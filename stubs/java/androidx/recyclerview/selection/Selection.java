// Stand-in for androidx.recyclerview.selection.Selection (recyclerview-selection is not served by the registry).
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** The keys currently selected, in the order they were selected. */
public class Selection<K> implements Iterable<K> {
    /**
     * One set only; the library's contains and size also count a provisional selection.
     */
    final Set<K> mSelection = new LinkedHashSet<>();

    public boolean contains(K key) {
        return mSelection.contains(key);
    }

    public int size() {
        return mSelection.size();
    }

    public boolean isEmpty() {
        return mSelection.isEmpty();
    }

    @Override
    public Iterator<K> iterator() {
        return mSelection.iterator();
    }

    @Override
    public String toString() {
        return "Selection{" + mSelection + "}";
    }
}
