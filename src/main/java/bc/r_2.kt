package bc

import qb.c_2

/**
 * Extends c_2 with h, which takes P1 to P4 and returns R.
 */
interface r_2<P1,P2,P3,P4,R> : c_2<R> {
    fun h(arg1:P1, arg2:P2, arg3:P3, arg4:P4):R
}
