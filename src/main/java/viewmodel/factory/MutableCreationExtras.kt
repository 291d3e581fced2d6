/*
 * Starts with a copy of the entries in initialExtras, then lets callers add or replace typed
 * entries.
 */
package viewmodel.factory

import viewmodel.factory.a_2

class MutableCreationExtras(
    initialExtras: a_2 = a_2.a_3.b,
) : a_2() {
    init {
        a().putAll(initialExtras.a())
    }

    fun <T> put(key: a_2.b_2<T>, extra: T) {
        a()[key] = extra
    }
}
