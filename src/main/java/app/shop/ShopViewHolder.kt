/*
 * Holds one shop row's views and sends buy clicks to the row listener with the row's current
 * adapter position. The price and purchased label may be missing from a layout. Title, description
 * and buy button must exist in every row layout, the pro one included, or construction throws.
 */
package app.shop

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.audioRec.R

class ShopViewHolder(itemView: View, clickListener: OnRowClickListener) :
    RecyclerView.ViewHolder(itemView) {
    val descriptionView: TextView = itemView.findViewById(R.id.description)
    val buyButton: Button = itemView.findViewById(R.id.buy_button)
    val priceView: TextView? = itemView.findViewById(R.id.price)
    val purchasedView: TextView? = itemView.findViewById(R.id.purchased)
    val titleView: TextView = itemView.findViewById(R.id.title)

    init {
        buyButton.setOnClickListener { clickListener.onClick(adapterPosition) }
    }

    interface OnRowClickListener {
        fun onClick(position: Int)
    }
}
