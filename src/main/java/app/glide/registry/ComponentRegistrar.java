package app.glide.registry;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

/**
 * Hooks for registering Glide components and applying builder options.
 */
@Deprecated
public interface ComponentRegistrar
{
    /**
     * Registers components on the given registry.
     */
    void registerComponents(Context context, Glide glide, Registry registry);

    /**
     * Applies options to the given builder.
     */
    void applyOptions(Context context, GlideBuilder builder);
}
