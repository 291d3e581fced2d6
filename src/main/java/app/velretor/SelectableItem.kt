/*
 * Base list item whose isSelectable always returns true.
 */
package app.velretor

import adapter.Selectable

open class SelectableItem : Selectable {

    override fun isSelectable(): Boolean {
        return true
    }
}
