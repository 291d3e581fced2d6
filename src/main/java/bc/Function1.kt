/*
 * A callback shape that maps one input value to one result.
 */
package bc

/**
 * Extends Function with invoke, which takes one P1 argument and returns R.
 */
interface Function1<P1,R> : Function<R> {
    fun invoke(arg1:P1):R
}
