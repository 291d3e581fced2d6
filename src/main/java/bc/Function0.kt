/*
 * A callback shape for code that takes no input and reads back one result.
 */
package bc

/**
 * Extends Function with invoke, which takes no arguments and returns R.
 */
interface Function0<R> : Function<R> {
    fun invoke():R
}
