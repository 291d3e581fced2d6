package app.collections

internal fun <K, V> Map<K, V>.getOrImplicit(key: K): V {
    // Keyed maps handle missing keys themselves, so the check below is skipped.
    if (this is KeyedMap)
        return this.getOrImplicit(key)
    val value = get(key)
    // A null value is only valid when the key is actually present
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    @Suppress("UNCHECKED_CAST")
    return value as V
}
