/*
 * Drives the recording picker screen. It loads recordings through a PermissionManager, shows them
 * in a RecordingAdapter, and lets the user either tap one recording or build a multi-selection
 * with a SelectionTracker and an action mode. Loader callbacks for file changes reload the whole
 * list, and permission refusals show snackbars. The activity must call onPreCreate before the
 * tracker is used, because that is where the adapter is attached and the lazy tracker is first
 * built; onCreate and onDestroy register and unregister the loader. Both exit paths end in
 * setResultAndFinish, which returns absolute paths to the caller.
 */
package selection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import app.drawer.ActivityPresenter
import preferences.AppPreferences
import app.recording.ui.SortOrderBottomSheet
import app.recording3.Recording
import app.ui.binding.FileSelectionBinding
import app.ui.helpers.AppUtils
import audiorec.com.gui.recordings.fileSelection.FileSelectionActivity
import com.audioRec.R
import com.google.android.material.snackbar.Snackbar
import adapter.BaseAdapter
import recordinglist.DetailsLookup
import recordinglist.KeyProvider
import recordinglist.PermissionManager
import recordinglist.SelectionPredicate

/**
 * File picker presenter. Chosen recordings' paths are returned as the "selected_keys" extra with
 * RESULT_OK, and then the activity finishes.
 */
class FileSelectionPresenter(private val fileSelectionActivity: FileSelectionActivity, private val binding: FileSelectionBinding)
    : ActivityPresenter<FileSelectionActivity>(fileSelectionActivity), SortOrderBottomSheet.SortOrderListener {
    /**
     * Assigned only by reloadRecordings. selectAll before the first load throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recordings: Array<Recording>
    /**
     * The tracker's key provider is built from this same adapter, so selection keys come from the
     * rows that are shown.
     */
    private val adapter = RecordingAdapter(object : BaseAdapter.ItemClickListener {
        override fun onItemClick(recording: Recording) {
            // A plain tap returns just that one recording at once, without entering selection.
            setResultAndFinish(arrayListOf<CharSequence>(recording.absolutePath))
        }
    })
    /**
     * Receives selection updates from the tracker observer added in onPreCreate, and calls back
     * into the listener set in init.
     */
    private val actionModeCallback = SelectionActionModeCallback(fileSelectionActivity)
    /**
     * Assigned in init before any listener is added; every list reload reads from it.
     */
    private val recordingsLoader: PermissionManager
    /**
     * Lazy because it needs the recycler and the adapter's key provider. It is first built in
     * onPreCreate, after the adapter is attached.
     */
    private val selectionTracker: SelectionTracker<Recording> by lazy {
        val recyclerView = binding.recyclerView
        val keyProvider = KeyProvider(this@FileSelectionPresenter.adapter)
        val detailsLookup = DetailsLookup(recyclerView)
        // Keys are the Recording objects themselves, stored as Parcelables so the selection can be
        // written to and read from a Bundle; the id string names this selection inside that
        // bundle.
        SelectionTracker.Builder(
                "my-selection-id",
                recyclerView,
                keyProvider,
                detailsLookup,
                StorageStrategy.createParcelableStorage(
                        Recording::class.java)
        ).build()
    }

    init {
        recordingsLoader = PermissionManager(4)
        // Every change callback reloads the full list rather than patching single entries.
        recordingsLoader.listeners.add(
                object : PermissionManager.Listener {
                    // A permanent refusal points the user to the app settings, while
                    // onPermissionRefused below offers to ask again.
                    override fun onPermissionRefusedForGood() {
                        showStoragePermissionRationale()
                    }

                    override fun onFileMoved(oldPath: String?, newPath: String?) {
                        reloadRecordings()
                    }

                    override fun onFileCreated(fileFullPath: String) {
                        reloadRecordings()
                    }

                    override fun onPermissionRefused() {
                        showStoragePermissionExplanation()
                    }

                    override fun onFileDeleted(fileFullPath: String) {
                        reloadRecordings()
                    }

                    override fun onFilesDeleted(filesFullPaths: List<String>) {
                        reloadRecordings()
                    }

                    override fun onRefresh() {
                        reloadRecordings()
                    }

                    override fun onFileRenamed(oldPath: String?, newPath: String?) {
                        reloadRecordings()
                    }
                }
        )
        // The action mode calls these back for select all, clear, finish with the current
        // selection, and open the sort sheet.
        actionModeCallback.setListener(object : SelectionActionModeCallback.SelectionActionListener {
            override fun selectAll() {
                // Walks the last loaded list; entries already selected are skipped.
                for (recording in recordings) {
                    if (!selectionTracker.isSelected(recording)) {
                        selectionTracker.select(recording)
                    }
                }
            }

            override fun clearSelection() {
                selectionTracker.clearSelection()
            }

            // With nothing selected this still returns RESULT_OK, with an empty list.
            override fun finishWithSelection() {
                val selectedFiles = ArrayList<CharSequence>()
                // Absolute paths, the same form that a single tap returns.
                for (recording in selectionTracker.selection) {
                    selectedFiles.add(recording.absolutePath)
                }
                setResultAndFinish(selectedFiles)
            }

            override fun showSortDialog() {
                // The sheet receives -1 when no sort was saved, while reloadRecordings falls back
                // to 2 for the same key.
                val key = AppPreferences.getInstance().getInt("file_selection_sort_by_key", -1)
                // The chosen order comes back through onSortSelected, this presenter's
                // SortOrderListener callback.
                val sheet = SortOrderBottomSheet()
                val args = Bundle()
                args.putInt("sort_key", key)
                sheet.arguments = args
                sheet.show(fileSelectionActivity.supportFragmentManager, "selection_bottom_sheet")
            }
        })
    }

    /**
     * Both exits, the single tap and finishWithSelection, end here.
     */
    private fun setResultAndFinish(selectedFiles: ArrayList<CharSequence>) {
        val result = Intent()
        // Paths are sent as CharSequence values; the caller reads them under "selected_keys".
        result.putCharSequenceArrayListExtra("selected_keys", selectedFiles)
        fileSelectionActivity.setResult(Activity.RESULT_OK, result)
        fileSelectionActivity.finish()
    }

    private fun showStoragePermissionExplanation() {
        // An indefinite snackbar stays until it is acted on or replaced. Its action asks the
        // loader to request the permission again.
        Snackbar.make(binding.recyclerView, R.string.read_external_storage_permission_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.grant_action) { v -> recordingsLoader.requestPermission(fileSelectionActivity) }
                .setActionTextColor(ContextCompat.getColor(fileSelectionActivity, R.color.snackBarActionColor))
                .show()
    }

    /**
     * Shown when the permission is refused for good; its action opens the app's system settings
     * page instead of asking again.
     */
    private fun showStoragePermissionRationale() {
        Snackbar.make(binding.recyclerView, R.string.read_external_storage_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.open_action) { v -> AppUtils.openAppSettings(fileSelectionActivity) }
                .setActionTextColor(ContextCompat.getColor(fileSelectionActivity, R.color.snackBarActionColor))
                .show()
    }

    /**
     * Called on every loader event and once in onPreCreate; it replaces the whole data set and
     * reapplies the saved sort key.
     */
    private fun reloadRecordings() {
        // The field and the adapter get the same array, so selectAll works on what is shown.
        recordings = recordingsLoader.getRecordings()
        adapter.setData(recordings, AppPreferences.getInstance().getInt("file_selection_sort_by_key", 2))
    }

    /**
     * Forwarded by the activity; the loader interprets the result, and the listener callbacks
     * added in init react to it.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        recordingsLoader.handlePermissionResult(requestCode, grantResults, fileSelectionActivity)
    }

    override fun onSortSelected(sortKey: Int) {
        // Saved first, so later reloads use the same order.
        AppPreferences.getInstance().putInt("file_selection_sort_by_key", sortKey)
        // Re-sorts the adapter's current data without reloading from the loader.
        adapter.sortBy(sortKey)
    }

    override fun onPreCreate(savedInstanceState: Bundle?) {
        super.onPreCreate(savedInstanceState)
        // Shows the up arrow in the action bar, when the activity has one.
        fileSelectionActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        fileSelectionActivity.supportActionBar?.setHomeButtonEnabled(true)
        binding.recyclerView.setLayoutManager(LinearLayoutManager(fileSelectionActivity))
        // Data is loaded before the adapter is attached. The filter and observer below then force
        // the lazy tracker to build against this adapter.
        reloadRecordings()
        binding.recyclerView.setAdapter(adapter)
        // The adapter asks this predicate for each row, so row highlighting follows the tracker's
        // state.
        adapter.setSelectionPredicate(object : SelectionPredicate {
            override fun isSelected(recording: Recording): Boolean {
                // The filter accepts exactly the recordings the tracker holds as selected.
                return selectionTracker.isSelected(recording)
            }
        })
        selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<Recording>() {
            override fun onItemStateChanged(key: Recording, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                // Each single-item change re-syncs the action mode with the whole current
                // selection.
                actionModeCallback.updateSelection(selectionTracker.selection)
            }
        })
        // Restoring is done last, once the tracker exists and has its observer.
        selectionTracker.onRestoreInstanceState(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy.
        recordingsLoader.register(fileSelectionActivity)
    }

    override fun onDestroy() {
        super.onDestroy()
        recordingsLoader.unregister(fileSelectionActivity)
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        // Stored in the same bundle that onPreCreate later restores from.
        selectionTracker.onSaveInstanceState(state)
    }

    override fun onStart() {
        super.onStart()
        // Checked only on API 23 to 28. Below 23 the permission is granted at install, and from 29
        // on this check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val perm = ContextCompat.checkSelfPermission(fileSelectionActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (perm != PackageManager.PERMISSION_GRANTED) {
                // A missing permission brings up the explanation snackbar, with its grant action,
                // on every start.
                showStoragePermissionExplanation()
            }
        }
    }

    /**
     * Only the adapter sees the query. The presenter's recordings array stays the full loaded
     * list, so selectAll still walks every loaded recording.
     */
    fun filterRecordings(query: String) {
        adapter.search(query)
    }
}
