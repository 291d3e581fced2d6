/*
 * Creates a fresh presenter in onAttach and forwards fragment lifecycle callbacks to it. Startup
 * callbacks reach the presenter after the superclass runs, and teardown callbacks before it. The
 * fragment's view is whatever the presenter's createView returns.
 */
package app.drawer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
* A fragment that delegates many calls to the [.presenter].
*/
abstract class PresenterFragment<T : FragmentPresenter<*>> : Fragment() {
    /**
     * Null before onAttach; after that it holds the presenter from the latest attach.
     */
    var presenter: T? = null
        private set

    /**
     * Returning null, which is the base presenter's default, leaves the fragment without a view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return presenter?.createView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        presenter?.onViewDestroy()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onPause() {
        presenter?.onPause()
        super.onPause()
    }

    override fun onStop() {
        presenter?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        presenter?.onSaveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetach() {
        presenter?.onDetach()
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter?.onViewCreated(view, savedInstanceState)
        super.onViewCreated(view, savedInstanceState)
    }

    abstract fun createPresenter(): T

    /**
     * Each attach replaces the presenter, so state kept in a presenter does not survive a detach
     * and reattach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        presenter = this.createPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter?.onCreate(savedInstanceState)
    }

    abstract fun usesSharedPresenter(): Boolean
}
