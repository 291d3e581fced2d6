package audiorec.com.gui.gain

import android.app.Dialog
import android.os.Bundle
import app.dialogs.BaseMessageDialog

class GainDialogFragment2 : BaseMessageDialog() {

    /**
     * All dialog building is delegated to this controller, which is handed this fragment when it
     * is created.
     */
    private var mController: GainDialogFragment? = GainDialogFragment(this)

    companion object {
        @Suppress("unused")
        @JvmStatic
        fun create(): GainDialogFragment2 = GainDialogFragment2()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        mController!!.onCreateDialog(savedInstanceState)

}
