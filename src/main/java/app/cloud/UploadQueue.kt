/*
 * Keeps upload states in insertion order, exposes them through the read-only items view and relays
 * change notices to at most one listener; subclasses may override addItem and filter with
 * matchesCloudId.
 */
package app.cloud

/**
 * Holds the list of upload items.
 */
abstract class UploadQueue {

    interface Listener {
        fun onChanged()
    }

    private val itemList: MutableList<UploadState> = mutableListOf()
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    val items: List<UploadState> get() = itemList

    open fun addItem(item: UploadState) {
        itemList.add(item)
    }

    fun notifyChanged() {
        listener?.onChanged()
    }

    protected fun matchesCloudId(item: UploadState, cloudId: Int) =
        item.cloudId == cloudId
}
