package audiorec.com.gui.views

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

internal class CustomLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    // Forces the base layout manager's O1 flag off
    override fun O1(): Boolean {
        return false
    }
}
