/*
 * Singleton Firebase component factory that builds a ThrottleChecker from the Context the
 * container resolves, the dependency getComponent declares required.
 */
package throttle;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class ThrottleProvider
    implements ComponentFactory {
    private static final ThrottleProvider
        INSTANCE = new ThrottleProvider();

    private ThrottleProvider() {}

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(
        ComponentContainer container
             ) {
        return new ThrottleChecker(container.get(
            Context.class));
    }
}
