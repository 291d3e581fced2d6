/*
 * Set base whose final size property returns the subclass's count.
 */
package app.collections

import java.util.AbstractSet

internal abstract class SetBase<E> protected constructor() : AbstractSet<E>(), Set<E> {
    abstract fun count(): Int
    final override val size: Int get() = count()
}
