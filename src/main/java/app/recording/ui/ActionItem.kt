/*
 * Value object for one entry of an action menu: a numeric id, a display label and a drawable icon.
 */
package app.recording.ui

class ActionItem(val actionId: Int, private val label: String, @get:androidx.annotation.DrawableRes val iconRes: Int) {
    /**
     * Items are equal only when id, label and icon all match; hashCode folds the same three fields
     * with multiplier 31, so equal items hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionItem) return false

        if (actionId != other.actionId) return false
        if (label != other.label) return false
        if (iconRes != other.iconRes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = actionId
        result = 31 * result + label.hashCode()
        result = 31 * result + iconRes
        return result
    }

    /**
     * ArrayAdapter displays an item's toString, so the label is the text a list row shows.
     */
    override fun toString(): String {
        return label
    }
}
