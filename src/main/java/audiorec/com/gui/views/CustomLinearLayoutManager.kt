/*
 * A LinearLayoutManager that differs from the stock one only by reporting that predictive item
 * animations are unsupported.
 */
package audiorec.com.gui.views

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

internal class CustomLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    // Turns predictive item animations off
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
