/*
 * Message dialog with a confirm button and a cancel button; a confirm is reported to the target
 * fragment through Callback, and a cancel only closes the dialog.
 */
package app.playback2

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import app.dialogs.BaseMessageDialog

@TargetApi(Build.VERSION_CODES.M)
class RingtonePermissionDialog : BaseMessageDialog() {
    interface Callback {
        fun onConfirmed()
    }

    private fun onPositiveClicked(dialog: DialogInterface?, which: Int) {
        // Throws if the framework passes a null dialog.
        dialog!!.dismiss()
        // The target fragment (set by RingtoneSetter) receives the confirmation only if it
        // implements Callback; otherwise the dialog just closes.
        val listener = this.targetFragment as? Callback
        listener?.onConfirmed()
    }

    private fun onNegativeClicked(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }

    /**
     * The base class gets this listener for its positive button, which routes clicks to
     * onPositiveClicked.
     */
    override fun createPositiveListener(): DialogInterface.OnClickListener =
         DialogInterface.OnClickListener { dialog, which -> onPositiveClicked(dialog, which) }


    /**
     * Keeps the base builder's setup and adds a cancel button that only dismisses.
     */
    override fun createBuilder(): AlertDialog.Builder {
        val builder = super.createBuilder()
        builder.setNegativeButton(android.R.string.cancel
        ) { dialog, which -> onNegativeClicked(dialog, which) }
        return builder

    }
}
