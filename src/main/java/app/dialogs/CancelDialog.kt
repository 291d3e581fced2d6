/*
 * Builds an alert dialog whose negative button closes it, adding that button to whatever the
 * parent builder sets up. The factory fills the button label with the platform's localized cancel
 * string, and the label is carried through the saved-state bundle under "cancel_label". Subclasses
 * can change what the button does by overriding the listener method.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import core.AppContext

open class CancelDialog : CallbackDialog() {

    private var cancelLabel: String? = null

    override fun createBuilder(): AlertDialog.Builder {
        val builder = super.createBuilder()
        // The listener is fetched on every build, so an override in a subclass applies each time
        // the builder is made.
        builder.setNegativeButton(cancelLabel, createNegativeListener())
        return builder
    }

    protected open fun createNegativeListener(): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener(Companion::dismiss)
    }

    protected fun setCancelLabel(value: String?) {
        this.cancelLabel = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Factory sets the label in a field, so it is saved and restored across recreation.
        if (savedInstanceState != null) {
            cancelLabel = savedInstanceState.getString("cancel_label")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read back in onCreate, or the label is lost after recreation.
        outState.putString("cancel_label", cancelLabel)
        super.onSaveInstanceState(outState)
    }

    companion object {

        val FACTORY = Factory()

        @JvmStatic
        fun newInstance(dialogId: BaseMessageDialog.DialogIdentifier.DialogId?): CancelDialog {
            return FACTORY.create(dialogId)
        }

        private fun dismiss(dialog: DialogInterface, i: Int) {
            dialog.dismiss()
        }
    }

    class Factory {

        fun create(dialogId: BaseMessageDialog.DialogIdentifier.DialogId?): CancelDialog {
            val dialog = CancelDialog()
            // Uses the app-wide context because the new dialog is not attached to anything yet.
            val label = AppContext.context.getString(android.R.string.cancel)
            dialog.setCancelLabel(label)
            dialog.setDialogId(dialogId)
            return dialog
        }
    }
}
