// Stand-in for androidx.recyclerview.selection.StorageStrategy (recyclerview-selection is not served by the registry).
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/** Saves a selection into a Bundle and reads it back. */
public abstract class StorageStrategy<K> {
    static final String SELECTION_ENTRIES = "androidx.recyclerview.selection.entries";
    static final String SELECTION_KEY_TYPE = "androidx.recyclerview.selection.type";

    private final Class<K> mType;

    StorageStrategy(Class<K> type) {
        mType = type;
    }

    public abstract Bundle asBundle(Selection<K> selection);

    public abstract Selection<K> asSelection(Bundle state);

    String getKeyTypeName() {
        return mType.getCanonicalName();
    }

    /** Storage for Parcelable keys. */
    public static <K extends Parcelable> StorageStrategy<K> createParcelableStorage(Class<K> type) {
        return new StorageStrategy<K>(type) {
            @Override
            public Bundle asBundle(Selection<K> selection) {
                Bundle bundle = new Bundle();
                bundle.putString(SELECTION_KEY_TYPE, getKeyTypeName());
                bundle.putParcelableArrayList(SELECTION_ENTRIES, new ArrayList<Parcelable>(selection.mSelection));
                return bundle;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Selection<K> asSelection(Bundle state) {
                String typeName = state.getString(SELECTION_KEY_TYPE, null);
                if (typeName == null || !typeName.equals(getKeyTypeName())) return null;
                state.setClassLoader(type.getClassLoader());
                ArrayList<Parcelable> stored = state.getParcelableArrayList(SELECTION_ENTRIES);
                if (stored == null) return null;
                Selection<K> selection = new Selection<>();
                for (Parcelable p : stored) selection.mSelection.add((K) p);
                return selection;
            }
        };
    }
}
