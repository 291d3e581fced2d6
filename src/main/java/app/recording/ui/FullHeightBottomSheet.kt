package app.recording.ui

import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class FullHeightBottomSheet : BottomSheetDialogFragment() {
    public override fun W0() {
        super.W0()
        // The content view's parent is handed to BottomSheetBehavior.from, so that parent must
        // carry a BottomSheetBehavior or the call throws.
        val bottomSheet: android.view.View = getContentView().getParent() as android.view.View
        val slideUpViaBehavior =
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet)
        slideUpViaBehavior.P0(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED)
    }

    override fun q2(manager: FragmentManager, tag: String?) {
        // When J0() is true, the sheet is not shown and no error is raised.
        if (!manager.J0()) {
            super.q2(manager, tag)
        }
    }

    abstract fun getContentView(): android.view.View
}
