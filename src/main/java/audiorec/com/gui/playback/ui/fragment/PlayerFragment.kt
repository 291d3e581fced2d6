/*
 * Hosts the options menu for the recordings list and passes selection, action, permission and
 * ringtone-permission events to a PlayerPresenter that it builds from itself and its context.
 * Typed search text goes to the presenter's filter on every change. Collapsing the search item
 * clears the query, and destroying the menu resets the filter to an empty string. The sort item
 * opens a bottom sheet seeded with the stored sort key, and applySortKey hands the chosen key back
 * to the presenter. The tab listener is read from the hosting activity in onCreate, so selections
 * before then are dropped.
 */
package audiorec.com.gui.playback.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.SearchView
import app.drawer.PresenterFragment
import app.recording.ui.RecordingActionListener
import app.recording.ui.SortOrderBottomSheet
import com.audioRec.R
import app.player.PlayerTabListener
import listener.RecordingSelectionListener
import app.recording3.Recording
import app.velretor.PlayerPresenter
import preferences.AppPreferences
import app.playback2.RingtonePermissionDialog
import app.ui.helpers.AppUtils
import audiorec.com.gui.main.AudioRecActivity
import audiorec.com.gui.recorder.RecorderFragment

class PlayerFragment : PresenterFragment<PlayerPresenter>(),
    RecordingSelectionListener,
    RecordingActionListener,
    app.player.RecordingActionListener,
    RingtonePermissionDialog.Callback {

    var listener: PlayerTabListener? = null

    /**
     * requireContext throws if the fragment is not attached, so this must only run while it has a
     * context.
     */
    override fun createPresenter(): PlayerPresenter {
        return PlayerPresenter(
            this,
            requireContext()
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // If the menu has no search item, nothing is wired up; the cast throws if the item's
        // action view is not a SearchView.
        menu.findItem(R.id.search)?.let { item ->
            item.setOnActionExpandListener(SearchExpandListener(item))

            (item.actionView as SearchView).apply {
                queryHint = getString(android.R.string.search_go)
                // Keeps the text field open, rather than showing only an icon, whenever the action
                // view is expanded.
                isIconifiedByDefault = false
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submitting is consumed with no extra work, because the filter already
                    // follows every keystroke.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // A null query becomes an empty string, so the presenter always receives a
                        // non-null filter.
                        presenter?.filter(newText.orEmpty())
                        return true
                    }
                })
            }
        }
    }

    override fun onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu()
        // Clears the presenter's filter so a query left in the search field does not outlive the
        // menu.
        presenter?.filter("")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when {
            // DialogFragment.show commits a transaction, which throws once state is saved, so the
            // sheet is only shown while the fragment is active and not being removed.
            item.itemId == R.id.player_sort_menu_item && !isStateSaved && !isRemoving -> {
                // -1 is the fallback when no key has been stored, and it is passed to the sheet
                // unchanged.
                val sortKey = AppPreferences.getInstance()
                    .getInt("player_fragment_sort_by_key", -1)
                val sheet = SortOrderBottomSheet()
                sheet.arguments = Bundle().apply { putInt("sort_key", sortKey) }
                sheet.show(requireFragmentManager(), "selection_bottom_sheet")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The recorder options item is shown only on tablets; the sort and search items are always
        // shown here.
        menu.findItem(R.id.recorder_options_menu_item)?.let { optionItem ->
            optionItem.isVisible = AppUtils.isTablet(requireContext())
        }
        menu.findItem(R.id.player_sort_menu_item)?.isVisible = true

        menu.findItem(R.id.search)?.isVisible = true

        super.onPrepareOptionsMenu(menu)
    }

    override fun onRecordingSelected(recording: Recording) {
        listener?.onRecordingSelected(recording)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the request code and grant results reach the presenter; the permission names are
        // dropped.
        presenter?.onRequestPermissionsResult(requestCode, grantResults)
    }

    fun stopPlayer() {
        // Pauses rather than stops, and does nothing if the presenter or its playback controls are
        // null.
        presenter?.playbackControls?.pausePlayback()
    }

    override fun onActionSelected(action: Int, recording: Recording) {
        presenter?.onActionSelected(action, recording)
    }

    /** The continue dialog's OK: the recorder tab appends to the recording, as its stopped panel's continue does. */
    override fun onContinueRecording(recording: Recording) {
        (activity as? AudioRecActivity)?.showTab(0)
        // The tab switches first, then the first RecorderFragment in the parent manager continues
        // the recording; if there is none, the switch still happens and nothing is appended.
        parentFragmentManager.fragments.filterIsInstance<RecorderFragment>().firstOrNull()?.onContinueRecording(recording)
    }

    // Opens the system screen where the app can be allowed to modify system settings.
    override fun onConfirmed() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        // Launches the system screen with request code 1.
        startActivityForResult(intent, 1)
    }

    fun applySortKey(key: Int) {
        presenter?.setSortOrder(key)
    }

    fun playRecording(recording: Recording) {
        // Skipped when the fragment has no activity, because play needs one.
        activity?.let { activity ->
            presenter?.playbackControls?.play(recording, activity)
        }
    }

    fun openTrimmer(recording: Recording) {
        presenter?.openTrimmer(recording)
    }

    fun setAsRingtone(recording: Recording) {
        presenter?.setAsRingtone(recording)
    }

    override fun usesSharedPresenter() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without setHasOptionsMenu(true) the menu callbacks above are never called. The listener
        // stays null when the host is not an AudioRecActivity.
        setHasOptionsMenu(true)
        listener = (activity as? AudioRecActivity)?.playerEvents
    }

    /**
     * Keeps a reference to its menu item so that a collapse can reach the SearchView and clear it.
     */
    private class SearchExpandListener(
        private val menuItem: MenuItem
    ) : MenuItem.OnActionExpandListener {

        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            // Returning true lets the search item expand.
            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            (menuItem.actionView as SearchView).apply {
                // Setting an empty query fires onQueryTextChange with "", which resets the
                // presenter's filter when the search collapses.
                setQuery("", true)
            }
            return true
        }
    }
}
