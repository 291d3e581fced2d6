/*
 * An ArrayList used here for the queue. add throws NullPointerException on null, while size and
 * removeAt delegate to the ArrayList versions through the public super-prefixed helpers.
 */
package app.playback

import java.util.ArrayList

/**
 * ArrayList that rejects null elements with a NullPointerException.
 */
class NonNullList<E> : ArrayList<E>() {
    override fun add(e: E): Boolean {
        if (e == null) throw NullPointerException("You tried to give me null! I'll give you a crash !")
        return super.add(e)
    }

    fun superSize(): Int {
        return super.size
    }

    fun superRemoveAt(index: Int): E {
        return super.removeAt(index)
    }

    override fun removeAt(index: Int): E {
        return superRemoveAt(index)
    }

    override val size: Int
        get() = superSize()
}
