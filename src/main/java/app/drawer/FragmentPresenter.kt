package app.drawer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Helps a [Fragment] by doing much of the controlling work.
 *
 * @param fragment The [Fragment] the presenter is helping.
 * @param context The context the fragment is attached to.
 */
abstract class FragmentPresenter<T : Fragment>(val fragment: T, val context: Context) {

    /**
     * Called when the fragment calls [Fragment.onDestroy].
     */
    open fun onDestroy() {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onDetach].
     */
    open fun onDetach() {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onViewCreated].
     *
     * @param view  The [View] returned by [.onCreateView].
     * @param savedInstanceState  If non-null, this fragment is being re-constructed from a previous saved
     * state as given here.
     */
    open fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Default is to do nothing.
    }

    /**
     * Not called by [PresenterFragment].
     */
    @SuppressWarnings("unused")
    open fun onActivityCreated(view: View, savedInstanceState: Bundle?) {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onCreate].
     */
    open fun onCreate(savedInstanceState: Bundle?) {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onCreateView].
     *
     * @param inflater The [LayoutInflater] object that can be used to inflate any views in the
     * fragment.
     * @param container If non-null, this is the parent view that the fragment's UI will be attached.  The
     * fragment should not add the view itself, but this can be used to generate the
     * LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved
     * state as given here.
     */
    open fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Default is to do nothing.
        return null
    }

    /**
     * Called when a [Fragment.onDestroyView].
     */
    open fun onViewDestroy() {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onStart].
     */
    open fun onStart() {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onPause].
     */
    open fun onPause() {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onStop].
     */
    open fun onStop() {
        // Default is to do nothing.
    }

    /**
     * Called when the fragment calls [Fragment.onSaveInstanceState].
     *
     * @param outState The Bundle into which the fragment can place its saved state.
     */
    open fun onSaveState(outState: Bundle?) {
        // Default is to do nothing.
    }
}
