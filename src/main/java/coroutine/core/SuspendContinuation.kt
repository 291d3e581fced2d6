package coroutine.core

import coroutine.core.a_2
import qb.c_2

/**
 * Joins a_2 and c_2 under one result type R.
 */
interface SuspendContinuation<R> : a_2<R>, c_2<R>
