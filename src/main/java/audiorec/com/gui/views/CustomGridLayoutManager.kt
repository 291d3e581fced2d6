package audiorec.com.gui.views

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

internal class CustomGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    // Forces the base layout manager's O1 flag off
    override fun O1(): Boolean {
        return false
    }
}
