/*
 * Shows a dialog built from dialog_move_recordings with a checkbox and two buttons, and reports
 * the user's choice to a parent FileExplorerFragment through finishWithResult: false for the
 * negative button, true for the positive one. onCreate prepares the inflater. onCreateDialog then
 * inflates the layout and stores the three views, and only after that binds the listeners, because
 * the listeners read those fields. The checkbox writes the inverse of its state to the preference
 * keyed by show_move_recordings_dialog.
 */
package filebrowser

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import app.dialogs.BaseMessageDialog
import com.audioRec.R
import preferences.AppPreferences

class MoveRecordingsDialog : BaseMessageDialog() {
    private lateinit var layoutInflater: LayoutInflater

    private lateinit var negativeButton: Button

    private lateinit var positiveButton: Button

    private lateinit var checkBox: CheckBox

    /**
     * layoutInflater is assigned in onCreate; if this runs first, the lateinit access throws.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // Inflated with no parent; the builder's setView attaches it to the dialog.
        val view = layoutInflater.inflate(R.layout.dialog_move_recordings, null, false)
        builder.setView(view)
        // The !! throws a NullPointerException if the layout lacks this id.
        negativeButton = view.findViewById<Button>(R.id.negative_button)!!
        positiveButton = view.findViewById<Button>(R.id.positive_button)!!
        checkBox = view.findViewById<CheckBox>(R.id.checkbox)!!
        bindListeners()
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.layoutInflater = LayoutInflater.from(requireContext())
    }

    private fun bindListeners() {
        // Checking the box stores false, and unchecking it stores true.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.getInstance().putBoolean(
                getString(R.string.show_move_recordings_dialog),
                !isChecked
            )
        }
        negativeButton.setOnClickListener {
            // If the parent fragment is not a FileExplorerFragment, either button click does nothing.
            val parentFragment = this.parentFragment
            if (parentFragment is FileExplorerFragment) {
                parentFragment.finishWithResult(false)
            }
        }
        positiveButton.setOnClickListener {
            val parentFragment = this.parentFragment
            if (parentFragment is FileExplorerFragment) {
                parentFragment.finishWithResult(true)
            }
        }
    }
}
