/*
 * Paints one theme row: the background is tinted with the given color, and the check image shows
 * only for the selected theme.
 */
package app.theme

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.audioRec.R

class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imageView = itemView.findViewById<ImageView>(R.id.imageView)

    fun bind(color: Int, isSelected: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // BlendModeColorFilter needs API 29, so older devices use the PorterDuff overload with
            // the same SRC_ATOP tint.
            itemView.background.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            itemView.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        imageView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }
}
