/*
 * Keeps every MediaController built while this shadow is active, so that a session's metadata can
 * be pushed to its controllers. Construction registers the controller. publish, called from the
 * session's setMetadata in SessionRouter, finds the controllers whose token matches and both sets
 * and announces the metadata through Robolectric's controller shadow.
 */
package audiorec.com.gui.main;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's media controller, remembered per session, so that SessionRouter can hand each controller the
 * metadata its session publishes (as the system's session service does). Use with
 * {@code @Config(shadows = SessionControllerShadow.class)}.
 */
@Implements(MediaController.class)
public class SessionControllerShadow extends ShadowMediaController {
    /**
     * Weak references, so registering a controller does not keep it alive; publish skips entries
     * whose controller has been collected.
     */
    private static final List<WeakReference<MediaController>> CONTROLLERS = new ArrayList<>();

    @RealObject
    private MediaController controller;

    @Override
    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        CONTROLLERS.add(new WeakReference<>(controller));
    }

    /** Gives the metadata to every controller of the session whose token is given. */
    static void publish(MediaSession.Token token, MediaMetadata metadata) {
        // The loop walks a copy, because a metadata listener that builds a new controller would
        // otherwise add to the list mid-loop and cause a ConcurrentModificationException.
        for (WeakReference<MediaController> ref : new ArrayList<>(CONTROLLERS)) {
            MediaController each = ref.get();
            if (each != null && token.equals(each.getSessionToken())) {
                ShadowMediaController shadow = Shadow.extract(each);
                // setMetadata makes getMetadata answer with the new value;
                // executeOnMetadataChanged then calls the registered callbacks.
                shadow.setMetadata(metadata);
                shadow.executeOnMetadataChanged(metadata);
            }
        }
    }
}
