package bc

import qb.c_2

/**
 * Extends c_2 with b, which takes no arguments and returns R.
 */
interface a_2<R> : c_2<R> {
    fun b():R
}
