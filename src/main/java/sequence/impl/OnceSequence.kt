/*
 * Allows one iteration: getAndSet clears the reference atomically, so exactly one iterator() call
 * succeeds, even among concurrent callers, and later calls throw.
 */
package sequence.impl

import java.util.concurrent.atomic.AtomicReference

class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> {
        val andSet = sequenceRef.getAndSet(null)
        if (andSet == null) {
            throw IllegalStateException("This sequence can be consumed only once.")
        }
        return andSet.iterator()
    }
}
