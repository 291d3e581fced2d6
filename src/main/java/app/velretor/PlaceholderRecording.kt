package app.velretor

/**
 * key contract for Placeholder recording item. There's an implicit
 * assumption that per instance, the placeholder recording item is the same.
 */
class PlaceholderRecording : SelectableItem() {

    /**
     * Any two placeholders are equal, whatever the instance.
     */
    override fun equals(other: Any?): Boolean {
        return other is PlaceholderRecording || super.equals(other)
    }

    /**
     * Constant, so every placeholder hashes alike, as equals requires.
     */
    override fun hashCode(): Int {
        return 111111111
    }
}
