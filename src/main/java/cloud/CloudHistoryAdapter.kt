/*
 * Turns an upload queue's history into rows for a list widget: one row per upload result, or a
 * single placeholder row when the queue reports it is empty. The constructor registers a queue
 * listener that recomputes the empty flag and refreshes the list. Until that listener first fires,
 * the flag stays false, so rows come straight from the queue. A Boolean item marks the
 * placeholder, and the view type and view binding both branch on that type.
 */
package cloud

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.cloud.CloudUploadResult
import app.cloud.UploadQueue
import com.audioRec.R

class CloudHistoryAdapter(private val mContext: Context, private val mQueue: UploadQueue) : BaseAdapter() {
    /**
     * Set only in the change callback. When true, getCount returns 1 and that one position yields
     * the Boolean marker instead of a queue entry.
     */
    private var showNoData = false

    private class HistoryViewHolder {
        var nameView: TextView? = null
        var statusView: TextView? = null
    }

    init {
        mQueue.setListener(object : UploadQueue.Listener {
            override fun onChanged() {
                showNoData = mQueue.items.isEmpty()
                notifyDataSetChanged()
            }
        })
    }

    override fun getCount(): Int {
        return if (showNoData) 1 else mQueue.items.size
    }

    override fun getItem(position: Int): Any {
        // For an empty queue, getCount is 1 and getItem(0) returns true. That Boolean is what the
        // view type and binding checks test for.
        return if (showNoData) showNoData else mQueue.items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // The placeholder and the history rows are two layouts, so the list recycles each only as its
    // own kind.
    override fun getViewTypeCount(): Int = 2

    /**
     * Type 1 is the placeholder and type 0 is a history row. Both must stay below the count of 2
     * returned above.
     */
    override fun getItemViewType(position: Int): Int = if (getItem(position) is Boolean) 1 else 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        return if (item is Boolean) {
            bindEmptyView(convertView, parent)
        } else bindRecordingView(item as CloudUploadResult, convertView, parent)
    }

    private fun bindRecordingView(uploadState: CloudUploadResult, convertView: View?, parent: ViewGroup): View {
        // API 23 added setTextAppearance(int) and Context.getColor. Older devices take the context
        // and resources forms of these calls.
        val hasNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.cloud_history_item, parent, false)
        }
        // A freshly inflated view has no tag yet. The holder is cached on the tag so reused rows
        // skip findViewById.
        var holder = view!!.tag as? HistoryViewHolder
        if (holder == null) {
            holder = HistoryViewHolder()
            holder.nameView = view.findViewById(R.id.historyName_TextView)
            holder.statusView = view.findViewById(R.id.historyStatus_TextView)
            view.tag = holder
        }
        holder.nameView!!.text = uploadState.path
        // Uploaded rows get the small default text style and failed rows get the accent colour.
        // Both messages are formatted with the upload date.
        if (uploadState.isUploaded) {
            holder.statusView!!.text = mContext.getString(R.string.upload_ok, uploadState.uploadedDate)
            if (hasNewApi) {
                holder.statusView!!.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small)
            } else {
                holder.statusView!!.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Small)
            }
        } else {
            holder.statusView!!.text = mContext.getString(R.string.upload_failed, uploadState.uploadedDate)
            if (hasNewApi) {
                holder.statusView!!.setTextColor(mContext.getColor(R.color.accent))
            } else {
                holder.statusView!!.setTextColor(mContext.resources.getColor(R.color.accent))
            }
        }
        return view
    }

    /**
     * The placeholder layout has nothing to bind, so a recycled view is returned as it is.
     */
    private fun bindEmptyView(convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.cloud_no_data_history_item, parent, false)
        }
        return view!!
    }
}
