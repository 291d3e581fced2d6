/*
 * Feeds the six fixed color themes into a RecyclerView. Each row is inflated from theme_item,
 * tinted with its theme's color and marked when its id equals selectedColor. Clicks pass the theme
 * id, not the position, to the ThemeClickListener, so callers work only in ids.
 */
package app.theme

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.entitlement.EntitlementService
import com.audioRec.R

class ThemeAdapter(
    private val selectedColor: Int,
    private val clickListener: ThemeClickListener
) : RecyclerView.Adapter<ThemeViewHolder>() {

    companion object {
        private val themes = arrayOf(
            Theme(1, R.attr.theme_blue_primary_color),
            Theme(2, R.attr.theme_green_primary_color),
            Theme(3, R.attr.theme_red_primary_color),
            Theme(4, R.attr.theme_yellow_primary_color),
            Theme(5, R.attr.theme_pink_primary_color),
            Theme(6, R.attr.theme_gray_primary_color)
        )
    }

    /**
     * Set in onAttachedToRecyclerView and read while binding, so rows can be bound only after the
     * adapter is attached.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.theme_item, parent, false)

        return ThemeViewHolder(itemView)
    }

    override fun getItemCount() = themes.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
    }

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        // Compares ids, not positions. For example, selectedColor 3 marks the red row at position
        // 2.
        holder.bind(
            EntitlementService.themeColor(context, themes[position].color),
            selectedColor == themes[position].id
        )
        holder.itemView.setOnClickListener { onItemClick(position) }
    }

    private fun onItemClick(position: Int) {
        clickListener.onThemeClick(themes[position].id)
    }
}
