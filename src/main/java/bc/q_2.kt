package bc

import qb.c_2

/**
 * Declares P1 to P3 but adds no method beyond c_2.
 */
interface q_2<P1,P2,P3,R> : c_2<R> {
}
