/*
 * A dialog fragment whose only behaviour is forwarding onCreateDialog to a GainDialogBuilder.
 */
package audiorec.com.gui.gain

import android.app.Dialog
import android.os.Bundle
import app.dialogs.BaseMessageDialog

class GainDialogFragment : BaseMessageDialog() {

    /**
     * All dialog building is delegated to this builder, which is handed this fragment when it
     * is created.
     */
    private var builder: GainDialogBuilder? = GainDialogBuilder(this)

    companion object {
        @Suppress("unused")
        @JvmStatic
        fun create(): GainDialogFragment = GainDialogFragment()
    }

    /**
     * The builder is assigned once at construction within this class, so the assertion finds it
     * set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        builder!!.onCreateDialog(savedInstanceState)

}
