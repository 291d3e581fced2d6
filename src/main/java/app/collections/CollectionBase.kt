/*
 * Collection base whose final size property simply returns the subclass's count.
 */
package app.collections

import java.util.AbstractCollection

internal abstract class CollectionBase<E> protected constructor() : AbstractCollection<E>(), Collection<E> {
    abstract fun count(): Int
    final override val size: Int get() = count()
}
