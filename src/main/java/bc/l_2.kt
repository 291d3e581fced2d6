package bc

import qb.c_2

/**
 * Extends c_2 with g, which takes one P1 argument and returns R.
 */
interface l_2<P1,R> : c_2<R> {
    fun g(arg1:P1):R
}
