/*
 * A full-height bottom sheet that hands its work to a BottomSheetController. The controller is
 * created and bound in onCreate, supplies the view in onCreateView and is unbound in
 * onDestroyView.
 */
package app.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.recording.ui.FullHeightBottomSheet
import app.entitlement.EntitlementService

class ShopBottomSheet : FullHeightBottomSheet() {
    private lateinit var controller: BottomSheetController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val billingManager = EntitlementService.get(requireActivity()).billingManager
        controller = BottomSheetController(this, billingManager)
        controller.bind()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = controller.createView(inflater, container, savedInstanceState)

    override fun onDestroyView() {
        controller.unbind()
        super.onDestroyView()
    }

    /**
     * mainLayout is set only by createView, so this must not be called before onCreateView.
     */
    override fun getContentView(): View = controller.mainLayout

    /**
     * Lets the controller read the fragment arguments, including "item_id".
     */
    val argumentBundle: Bundle?
        get() = arguments

    companion object
}
