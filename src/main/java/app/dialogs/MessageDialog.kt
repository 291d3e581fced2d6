/*
 * Puts a title and a message into the dialog's arguments bundle, so they survive recreation. When
 * the dialog is dismissed, it also cancels the app notification with id 3.
 */
package app.dialogs

import android.content.DialogInterface
import android.os.Bundle
import app.audio.files.AppNotifications
import core.AppContext

class MessageDialog : BaseMessageDialog() {

    override fun onDismiss(dialog: DialogInterface) {
        // The parent's dismissal runs first, and then the notification is cleared, however the
        // dialog was closed.
        super.onDismiss(dialog)
        AppNotifications.cancelNotification(AppContext.context, 3)
    }

    class Factory {

        fun create(title: String, message: String): MessageDialog {
            val dialog = MessageDialog()
            val arguments = Bundle()
            arguments.putString("title_key", title)
            arguments.putString("message_key", message)
            dialog.arguments = arguments
            return dialog
        }
    }

    companion object {

        val FACTORY = Factory()

        @JvmStatic
        fun newInstance(title: String, message: String): MessageDialog {
            return FACTORY.create(title, message)
        }
    }
}
