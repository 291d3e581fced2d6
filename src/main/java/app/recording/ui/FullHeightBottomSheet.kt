/*
 * Base for bottom sheet dialogs that open fully expanded. Subclasses supply the sheet's content
 * view; onStart takes that view's parent as the sheet container and sets its BottomSheetBehavior
 * to the expanded state, and show is skipped while the manager has saved state.
 */
package app.recording.ui

import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class FullHeightBottomSheet : BottomSheetDialogFragment() {
    public override fun onStart() {
        super.onStart()
        // getContentView must return a direct child of the view carrying the BottomSheetBehavior,
        // otherwise BottomSheetBehavior.from throws.
        val bottomSheet: android.view.View = getContentView().getParent() as android.view.View
        val slideUpViaBehavior =
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet)
        slideUpViaBehavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // When isStateSaved() is true, the sheet is not shown and no error is raised.
        if (!manager.isStateSaved()) {
            super.show(manager, tag)
        }
    }

    abstract fun getContentView(): android.view.View
}
