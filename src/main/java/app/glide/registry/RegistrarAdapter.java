package app.glide.registry;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

/**
 * Base class whose component registration does nothing by default.
 */
public abstract class RegistrarAdapter
{
    /**
     * Subclasses override this only when they register components. By default the registry is left
     * unchanged.
     */
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Default empty impl.
    }
}
