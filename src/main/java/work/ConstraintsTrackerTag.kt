/*
 * Exposes one logging tag, built once with the work library's prefix.
 */
package work

import androidx.work.Logger

private val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")
fun getTag(): String = TAG
