/*
 * Map helpers: a mutable builder that build casts back to MapBuilder, a capacity estimate, and
 * singleton read-only maps.
 */
package app.collections

import app.collections.builders.MapBuilder

/**
 * The argument must come from createMapBuilder, or else the cast throws ClassCastException.
 */
internal fun <K, V> build(builder: MutableMap<K, V>): MutableMap<K, V> {
    return (builder as MapBuilder<K, V>).build()
}

internal fun <K, V> createMapBuilder(): MutableMap<K, V> = MapBuilder()

internal fun mapCapacity(expectedSize: Int): Int {
    if (expectedSize < 0) return expectedSize
    // Negative sizes pass through unchanged. A size of 2 gives 3, and 12 gives 12 / 0.75 + 1 = 17.
    return when {
        expectedSize < 3 -> expectedSize + 1
        // 1073741824 is 2^30
        expectedSize < 1073741824 -> ((expectedSize / 0.75f) + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }
}

internal fun <K, V> mapOf(pair: Pair<K, V>): Map<K, V> = java.util.Collections.singletonMap(pair.first, pair.second)


/**
 * Returns a singleton read-only map holding the first entry of this map.
 */
internal fun <K, V> Map<out K, V>.singleEntryMap(): Map<K, V> {
    // Throws NoSuchElementException when the map is empty.
    val entry = entries.iterator().next()
    return java.util.Collections.singletonMap(entry.key, entry.value)
}
