/*
 * A callback shape that combines two input values into one result.
 */
package bc

/**
 * Extends Function with invoke, which takes P1 and P2 and returns R.
 */
interface Function2<P1,P2,R> : Function<R> {
    fun invoke(arg1:P1, arg2:P2):R
}
