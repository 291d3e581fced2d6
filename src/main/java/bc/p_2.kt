package bc

import qb.c_2

/**
 * Extends c_2 with j, which takes P1 and P2 and returns R.
 */
interface p_2<P1,P2,R> : c_2<R> {
    fun j(arg1:P1, arg2:P2):R
}
