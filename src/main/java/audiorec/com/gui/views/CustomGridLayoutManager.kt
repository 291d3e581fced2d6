/*
 * A GridLayoutManager that differs from the stock one only by reporting that predictive item
 * animations are unsupported.
 */
package audiorec.com.gui.views

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

internal class CustomGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    // Turns predictive item animations off
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
