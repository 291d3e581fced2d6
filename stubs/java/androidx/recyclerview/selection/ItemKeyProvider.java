// Stand-in for androidx.recyclerview.selection.ItemKeyProvider (recyclerview-selection is not served by the registry).
package androidx.recyclerview.selection;

/** Maps adapter positions to selection keys and back. */
public abstract class ItemKeyProvider<K> {
    /** Every key can be looked up, even for items not bound to a view. */
    public static final int SCOPE_MAPPED = 0;
    /** Only the keys of bound items can be looked up. */
    public static final int SCOPE_CACHED = 1;

    private final int mScope;

    protected ItemKeyProvider(int scope) {
        // Unlike the library, which rejects other values, any int is kept as the scope.
        mScope = scope;
    }

    final boolean hasAccess(int scope) {
        return scope == mScope;
    }

    /** @return the key at the position, or null if there is none */
    public abstract K getKey(int position);

    /** @return the position of the key, or RecyclerView.NO_POSITION */
    public abstract int getPosition(K key);
}
