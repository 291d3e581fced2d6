/*
 * Wraps an iterator as a single-use sequence; constrainOnce returns an existing OnceSequence
 * unchanged instead of nesting it.
 */
package sequence.impl

fun <T> Iterator<T>.asSequence(): Sequence<T> = object : Sequence<T> {
    override fun iterator(): Iterator<T> = this@asSequence
}.constrainOnce()

fun <T> Sequence<T>.constrainOnce(): Sequence<T> = when (this) {
    is OnceSequence -> this
    else -> OnceSequence(this)
}
