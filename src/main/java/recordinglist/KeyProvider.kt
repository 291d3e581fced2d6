/*
 * Two-way map between list positions and Recording keys, both answered by the adapter.
 */
package recordinglist

import adapter.BaseAdapter
import androidx.recyclerview.selection.ItemKeyProvider
import app.recording3.Recording

/** Selection keys of a recordings list: the recordings themselves. */
class KeyProvider(private val adapter: BaseAdapter<*, *>) : ItemKeyProvider<Recording>(SCOPE_MAPPED) {
    /**
     * Positions outside 0 until itemCount give null instead of reaching getItem.
     */
    override fun getKey(position: Int): Recording? =
        if (position in 0 until adapter.itemCount) adapter.getItem(position) else null

    override fun getPosition(key: Recording): Int = adapter.getPosition(key)
}
