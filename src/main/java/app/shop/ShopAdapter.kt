/*
 * Shows entitlements as RecyclerView rows, with the final row inflated from a separate pro layout
 * and never filled. Each holder reports buy clicks back through the adapter, which maps the
 * position to its item and passes that item to the SkuItemCallback.
 */
package app.shop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import entitlements.Entitlement
import com.audioRec.R

class ShopAdapter(
    private val mItems: List<Entitlement>,
    private val mClickListener: SkuItemCallback
) : RecyclerView.Adapter<ShopViewHolder>(), ShopViewHolder.OnRowClickListener {
    override fun onClick(position: Int) {
        mClickListener.onSkuItemClicked(mItems[position])
    }

    override fun getItemCount(): Int = mItems.size

    // The last row is always the pro row.
    override fun getItemViewType(position: Int): Int = when (position) {
        itemCount - 1 -> VIEW_TYPE_PRO
        else -> VIEW_TYPE_STANDARD
    }

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_PRO) return

        val item: Entitlement = mItems[position]
        val skuDetails = item.skuDetails

        holder.titleView.text = item.title
        val buyButton = holder.buyButton
        // Purchased items hide the buy button, and show the purchased label where the row layout
        // has one.
        buyButton.visibility =
            if (item.isPurchased) View.GONE else View.VISIBLE
        holder.purchasedView?.let {
            it.visibility = if (item.isPurchased) View.VISIBLE else View.GONE
        }

        // Locked or hidden items also hide the buy button, overriding the purchase check, and skip
        // the description and price. Other items get these only once store details are loaded.
        if (item.isLocked || item.isHidden) {
            buyButton.visibility = View.GONE
        } else if (skuDetails != null) {
            holder.descriptionView.text = skuDetails.description
            holder.priceView?.let {
                it.text = skuDetails.oneTimePurchaseOfferDetails?.formattedPrice
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        val layoutId = when (viewType) {
            VIEW_TYPE_PRO -> R.layout.shop_pro_row
            else -> R.layout.shop_details_row
        }
        return ShopViewHolder(
            LayoutInflater.from(parent.context).inflate(layoutId, parent, false),
            this
        )
    }

    companion object {
        private const val VIEW_TYPE_PRO = 1
        private const val VIEW_TYPE_STANDARD = 0
    }
}
