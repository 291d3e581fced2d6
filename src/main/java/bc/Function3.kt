package bc

/**
 * Declares P1 to P3 but adds no method beyond Function.
 */
interface Function3<P1,P2,P3,R> : Function<R> {
}
