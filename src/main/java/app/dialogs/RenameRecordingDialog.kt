/*
 * Asks for a new name for a recording, checks it and renames the file through RecordingRenamer,
 * and may queue a cloud upload once the dialog goes away. Factory sets the recording and the
 * upload flag, and onSaveInstanceState and onCreateDialog carry them across recreation. onCreate
 * prepares the inflater that builds the view. The rename handler checks in turn for an empty name,
 * an existing file, an invalid name and an overlong name. Any failure keeps the dialog open;
 * otherwise it renames, reports the result by toast and dismisses.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.audio.Analytics
import app.cloud.CloudProvidersApi
import app.recording.ui.RecordingRenamer
import app.recording3.Recording
import com.audioRec.R
import recordpath.PathProviderHolder

class RenameRecordingDialog : BaseMessageDialog() {

    /**
     * Set by Factory or restored from saved state; onRenameClicked and the extension lookups
     * require it to be non-null.
     */
    private var fileToRename: Recording? = null

    /**
     * When true, the file is queued for upload on dismissal, and RecordingRenamer gets false as
     * its third argument.
     */
    private var autoUpload: Boolean = false

    /**
     * Set in onCreateDialog. The click handlers read it with !!, which holds because they can only
     * fire after the view exists.
     */
    private var nameInput: EditText? = null

    private var errorView: TextView? = null

    private var inflater: LayoutInflater? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // These fields are set by Factory, not stored as arguments, so they are saved here;
        // otherwise they would be lost when the dialog is recreated.
        outState.putParcelable("file_to_be_renamed", fileToRename)
        outState.putBoolean("should_auto_upload", autoUpload)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A recreated fragment starts with default fields, so the saved values are copied back
        // before the view reads them.
        if (savedInstanceState != null) {
            fileToRename = savedInstanceState.getParcelable("file_to_be_renamed")
            autoUpload = savedInstanceState.getBoolean("should_auto_upload")
        }

        val builder = AlertDialog.Builder(context)
        // inflater is set in onCreate, which runs before onCreateDialog.
        val view = inflater!!.inflate(R.layout.dialog_rename, null, false)
        builder.setView(view)

        val cancelButton = view.findViewById<Button>(R.id.negative_button)
        val positiveButton = view.findViewById<Button>(R.id.positive_button)
        nameInput = view.findViewById<EditText>(R.id.rename_editText)
        errorView = view.findViewById<TextView>(R.id.error_textView)
        // With no recording, the input starts empty.
        if (fileToRename != null) {
            nameInput!!.setText(fileToRename!!.nameWithoutExtension)
        }

        cancelButton.setOnClickListener { this.onCancelClicked(it) }
        positiveButton.setOnClickListener { this.onRenameClicked(it) }

        return builder.create()
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        val activity = activity
        // The upload is queued on every dismissal, including cancel, whenever autoUpload is true.
        if (activity != null && autoUpload) {
            // With no recording set, null is passed as the file.
            CloudProvidersApi.enqueueFile(activity, fileToRename?.file)
        }
    }

    private fun onRenameClicked(v: View) {
        // A name made only of spaces is not empty, so it goes on to the other checks.
        val newName = nameInput!!.text.toString()
        // An empty name is ignored and the dialog stays open.
        if (TextUtils.isEmpty(newName)) {
            return
        }

        // The new path includes the extension, so the clash check matches the actual file name.
        val newPath = PathProviderHolder.getInstance().buildFilePath(
            context!!,
            newName,
            "." + fileToRename!!.extension
        )
        // A clash shows an inline error and keeps the dialog open so the user can edit the name.
        if (PathProviderHolder.getInstance().fileExists(context!!, newPath)) {
            errorView!!.text = getString(R.string.rename_same_name, newName)
            errorView!!.visibility = View.VISIBLE
            return
        }

        // These two checks run after the clash check, so a clashing name shows the inline error
        // first. Their failures use a toast and leave any earlier inline error visible.
        if (!Analytics.isValidFileName(newName)) {
            Toast.makeText(context, context!!.getString(R.string.wrong_filename), Toast.LENGTH_LONG)
                .show()
            return
        }
        // Length is checked on the full file name: "memo" with extension "mp3" is checked as
        // "memo.mp3".
        if (!Analytics.isFileNameLengthValid(newName + "." + fileToRename!!.extension)) {
            Toast.makeText(
                context,
                context!!.getString(R.string.filename_too_long),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // The error is hidden only once every check has passed.
        errorView!!.visibility = View.INVISIBLE

        val renamer = RecordingRenamer(fileToRename, newName, !autoUpload)
        // rename gets the host activity; a failure is reported by a longer toast.
        if (renamer.rename(activity!!)) {
            Toast.makeText(
                activity!!.applicationContext,
                getString(R.string.rename_succeeded),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                activity!!.applicationContext,
                getString(R.string.rename_failed),
                Toast.LENGTH_LONG
            ).show()
        }
        // Dismisses whether the rename succeeded or failed, which runs onDismiss.
        this.dismiss()
    }

    private fun onCancelClicked(v: View) {
        this.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once the fragment has a context; onCreateDialog relies on it.
        inflater = LayoutInflater.from(context)
    }

    /**
     * Being nested, Factory can set the dialog's private fields directly.
     */
    class Factory {

        /**
         * Sets the fields directly; onSaveInstanceState carries them across recreation.
         */
        fun create(fileToBeRenamed: Recording, autoUpload: Boolean): RenameRecordingDialog {
            val dialog = RenameRecordingDialog()
            dialog.fileToRename = fileToBeRenamed
            dialog.autoUpload = autoUpload
            return dialog
        }
    }

    companion object {

        /**
         * One shared Factory; each create call still returns a new dialog.
         */
        val FACTORY = Factory()
    }
}
