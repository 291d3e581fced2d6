/*
 * Bounds the Item type parameter of BaseAdapter; implementers answer isSelectable.
 */
package adapter

/** A list item that may or may not take part in a selection. */
interface Selectable {
    fun isSelectable(): Boolean
}
