/*
 * Map that answers getOrImplicit itself; the Map extension defers to it.
 */
package app.collections

internal interface KeyedMap<K, V> : Map<K, V> {

    fun getOrImplicit(key: K): V
}
