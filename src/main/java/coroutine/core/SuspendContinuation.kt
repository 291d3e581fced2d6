package coroutine.core

import coroutine.core.a_2

/**
 * Joins a_2 and Function under one result type R.
 */
interface SuspendContinuation<R> : a_2<R>, Function<R>
