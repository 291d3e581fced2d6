/*
 * Drives the contextual action bar for selected recordings. updateSelection runs whenever the
 * selection changes: it starts the action mode when none is open, retitles it with the count, and
 * finishes it when the selection empties. onCreateActionMode and onDestroyActionMode keep
 * actionMode in step with the mode's life and tint the status bar. onPrepareActionMode shows
 * single-item actions only for a one-item selection, and onActionItemClicked passes each menu
 * choice to the SelectionListener along with the stored selection.
 */
package app.velretor

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.recording3.ImportedRecording
import app.recording3.Recording
import app.recording3.WavRecording
import audiorec.com.gui.recorder.RecorderManager
import com.audioRec.R
import androidx.recyclerview.selection.Selection
import app.entitlement.EntitlementService

class SelectionActionModeCallback(
    private val activity: FragmentActivity
) : ActionMode.Callback {
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; updateSelection uses it to
     * tell whether a mode is already open.
     */
    private var actionMode: ActionMode? = null
    private var selection: Selection<Recording>? = null
    private var listener: SelectionListener? = null

    interface SelectionListener {
        fun trimRecording(recording: Recording)
        fun shareRecordings(recordingsToShare: Iterator<Recording>)
        fun deleteRecordings(recordingsToDelete: Iterator<Recording>)
        fun clearSelection()
        fun continueRecording(recording: Recording)
        fun setAsRingtone(recording: Recording)
        fun selectAll()
        fun renameRecording(recording: Recording)
    }

    fun updateSelection(selection: Selection<Recording>) {
        this.selection = selection
        if (selection.isEmpty()) {
            actionMode?.finish()
        } else {
            if (actionMode == null) {
                // startActionMode calls onCreateActionMode back, and that callback stores the mode
                // in actionMode before the title below is set.
                activity.startActionMode(this)
            }
            // With three recordings selected, the title string is formatted with 3.
            actionMode?.title = activity.getString(
                R.string.action_mode_title_selected,
                selection.size()
            )
        }
        // Invalidating reruns onPrepareActionMode, so the single-item actions appear or hide as
        // the count changes.
        actionMode?.invalidate()
    }

    fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        if (item == null) return false

        when (item.itemId) {
            R.id.clear_selection_item -> listener?.clearSelection()
            // Single-item actions take the first element; they are visible only when exactly one
            // recording is selected.
            R.id.item_rename_acb -> listener?.renameRecording(selection!!.elementAt(0))
            R.id.item_trim_acb -> listener?.trimRecording(selection!!.elementAt(0))
            R.id.item_continue_recording -> listener?.continueRecording(selection!!.elementAt(0))
            R.id.item_set_as_ringtone_acb -> listener?.setAsRingtone(selection!!.elementAt(0))
            R.id.item_share_acb -> listener?.shareRecordings(selection!!.iterator())
            R.id.item_delete_acb -> listener?.deleteRecordings(selection!!.iterator())
            R.id.item_select_all_acb -> listener?.selectAll()
        }

        // Once the item is non-null, every click is reported as handled, including ids that match
        // no branch.
        return true
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Without a mode nothing is inflated, and returning false keeps the action mode from
        // starting.
        mode ?: return false

        actionMode = mode
        mode.menuInflater.inflate(R.menu.recording_selection, menu)
        // While the mode is shown, the status bar takes the color that
        // EntitlementService.themeColor resolves for colorPrimary; onDestroyActionMode sets it
        // back to transparent.
        activity.window.statusBarColor = EntitlementService.themeColor(activity, R.attr.colorPrimary)

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        // However the mode ends, including through an emptied selection, the listener is asked to
        // clear the selection.
        listener?.clearSelection()
        activity.window.statusBarColor = ContextCompat.getColor(activity, android.R.color.transparent)
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        menu ?: return false
        val trimMenuItem = menu.findItem(R.id.item_trim_acb)
        val continueRecordingMenuItem = menu.findItem(R.id.item_continue_recording)
        val renameMenuItem = menu.findItem(R.id.item_rename_acb)
        val setAsRingtoneMenuItem = menu.findItem(R.id.item_set_as_ringtone_acb)
        val deleteMenuItem = menu.findItem(R.id.item_delete_acb)
        val shareMenuItem = menu.findItem(R.id.item_share_acb)

        val selectAllMenuItem = menu.findItem(R.id.item_select_all_acb)

        // A null selection becomes -1 and takes this branch, as do zero or several items; for
        // example, two selected recordings hide continue, trim, rename and ringtone, while share
        // and delete stay as inflated.
        if (selection?.size() ?: -1 != 1) {
            // more than or less than 1 item selected
            continueRecordingMenuItem.isVisible = false
            trimMenuItem.isVisible = false
            renameMenuItem.isVisible = false
            setAsRingtoneMenuItem.isVisible = false
        } else {
            selection?.let {
                // The loop body runs once here, since this branch is reached only with exactly one
                // item.
                for (recording in it) {
                    // Continuing is offered only for WAV and MP3 (imported) recordings, and only
                    // while the recorder is neither recording nor paused.
                    continueRecordingMenuItem.isVisible =
                        (recording is WavRecording || recording is ImportedRecording)
                                && !RecorderManager.instance.isRecording
                                && !RecorderManager.instance.isPaused

                    trimMenuItem.isVisible = true
                    renameMenuItem.isVisible = true
                    setAsRingtoneMenuItem.isVisible = true
                }
            }
        }

        return false
    }

}
