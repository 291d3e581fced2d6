package app.drawer

import android.content.res.Configuration
import android.os.Bundle

/**
 * Helps a [Activity][android.app.Activity] by doing much of the controlling work.
 */
abstract class ActivityPresenter<T : PresenterActivity>(protected val activity: T) {

    /**
     * Called when a configuration change of the screen occurs and an
     * [android.app.Activity.onConfigurationChanged] is called.
     *
     * @param newConfig The new configuration.
     */
    open fun onConfigurationChanged(newConfig: Configuration?) {
        // Default is to do nothing.
    }

    /**
     * Called when a [android.app.Activity.onCreate] is called before
     * [.onCreate].
     *
     * @param bundle Bundle saved for the state of the activity.
     */

    open fun onPreCreate(bundle: Bundle?) {
        // Default is to do nothing.
    }

    /**
     * Callback called by [android.app.Activity.onCreate].
     *
     * @param bundle Bundle of the current state of the Activity.
     */
    open fun onCreate(bundle: Bundle?) {
        // Default is to do nothing.
    }

    /**
     * Callback called by [android.app.Activity.onDestroy].
     */
    open fun onDestroy() {
        // Default is to do nothing.
    }

    /**
     * Callback called by [android.app.Activity.onPause].
     */
    open fun onPause() {
        // Default is to do nothing.
    }

    /**
     * Called when a [Activity.onPostCreate] is called.
     */
    open fun onPostCreate() {
        // Default is to do nothing.
    }

    /**
     * Callback called by [android.app.Activity.onResume].
     */
    open fun onResume() {
        // Default is to do nothing.
    }

    /**
     * Callback called by [android.app.Activity.onSaveInstanceState].
     *
     * @param state Outgoing bundle.
     */
    open fun onSaveInstanceState(state: Bundle) {
        // Default is to do nothing.
    }

    /**
     * Callback called by [android.app.Activity.onStart].
     */
    open fun onStart() {
        // Default is to do nothing.
    }

    /**
     * Callback called by [android.app.Activity.onStop].
     */
    open fun onStop() {
        // Default is to do nothing.
    }
}
