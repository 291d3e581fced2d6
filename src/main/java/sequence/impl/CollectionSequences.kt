/*
 * Adds a sequence's elements to a collection in iteration order; toList fills a new ArrayList and
 * passes it through n_2.i.
 */
package sequence.impl

import app.collections.n_2

fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    val iterator = this.iterator()
    while (iterator.hasNext()) {
        val o = iterator.next()
        destination.add(o)
    }
    return destination
}

fun <T> Sequence<T>.toList(): List<T> = n_2.i(this.toMutableList())

fun <T> Sequence<T>.toMutableList(): List<T> = toCollection(ArrayList<T>())
