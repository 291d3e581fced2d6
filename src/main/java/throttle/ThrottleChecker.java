/*
 * Reports whether calls for a named SDK are throttled by combining a per-SDK and a global check
 * from ThrottleStore at the current time. getComponent registers it with the Firebase component
 * system, which builds it through ThrottleProvider once a Context is available.
 */
package throttle;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class ThrottleChecker
    implements Throttler {
    private ThrottleStore throttleStore;

    ThrottleChecker(
        Context context
                   ) {
        throttleStore = ThrottleStore
            .getInstance(context);
    }

    public static Component<Throttler> getComponent() {
        return Component
            .builder(Throttler.class)
            .add(Dependency.required(Context.class))
            .factory(ThrottleProvider
                .getInstance())
            .build();
    }

    @Override
    public Status checkStatus(String sdkName) {

        long currentTimestamp = System
            .currentTimeMillis();

        boolean sdkThrottled = throttleStore
            .isSdkThrottled(sdkName, currentTimestamp);

        boolean globalThrottled = throttleStore
            .isGlobalThrottled(currentTimestamp);

        // Both flags give COMBINED; otherwise global alone gives GLOBAL, per-SDK alone gives SDK,
        // and neither gives NONE.
        if (sdkThrottled && globalThrottled) {
            return Status.COMBINED;
        } else if (globalThrottled) {
            return Status.GLOBAL;
        } else if (sdkThrottled) {
            return Status.SDK;
        } else {
            return Status.NONE;
        }

    }
}
