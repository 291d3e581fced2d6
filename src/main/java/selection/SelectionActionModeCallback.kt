/*
 * Drives a contextual action bar from the current recording selection and forwards its menu clicks
 * to a listener. updateSelection starts the mode for a non-empty selection and finishes it when
 * the selection empties. The framework then calls onCreateActionMode, which stores the mode, and
 * onDestroyActionMode, which drops it and clears the selection.
 */
package selection

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.selection.Selection
import app.recording3.Recording
import com.audioRec.R

class SelectionActionModeCallback(private val activity: FragmentActivity) : ActionMode.Callback {
    private var actionMode: ActionMode? = null
    private var listener: SelectionActionListener? = null

    fun updateSelection(selection: Selection<Recording>) {
        if (selection.isEmpty()) {
            actionMode?.finish()
        } else {
            if (actionMode == null) {
                // actionMode is stored only in onCreateActionMode, so the title line below uses a
                // safe call.
                activity.startActionMode(this)
            }
            // With three recordings selected, the title is the selected-count string formatted
            // with 3.
            actionMode?.title = activity.getString(R.string.action_mode_title_selected, selection.size())
        }
    }

    fun setListener(listener: SelectionActionListener?) {
        this.listener = listener
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        if (item == null) {
            return false
        }
        when (item.itemId) {
            R.id.select_all_item -> listener?.selectAll()
            R.id.clear_selection_item -> listener?.clearSelection()
            R.id.select -> listener?.finishWithSelection()
            R.id.sort -> listener?.showSortDialog()
        }
        // Returns true even for ids not matched above.
        return true
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if (mode == null) {
            return false
        }
        actionMode = mode
        val inflater = actionMode!!.menuInflater
        inflater.inflate(R.menu.file_selection_action_mode_menu, menu)
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        // Ending the mode, for example with back, clears the selection through the listener.
        listener?.clearSelection()
    }

    // Return false if nothing is done
    override fun onPrepareActionMode(
        mode: ActionMode?,
        menu: Menu?
    ): Boolean {
        return false
    }

    interface SelectionActionListener {
        fun clearSelection()
        fun selectAll()
        fun finishWithSelection()
        fun showSortDialog()
    }
}
