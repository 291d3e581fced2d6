/*
 * List base where subclasses implement count and removeAt, and size always returns count.
 */
package app.collections

import java.util.AbstractList

internal abstract class AbstractListBase<E> protected constructor() : AbstractList<E>(), List<E> {

    abstract fun count(): Int

    abstract override fun removeAt(index: Int): E

    final override val size: Int get() = count()
}
