/*
 * Static helpers, callable from Java, that set a view to GONE or VISIBLE.
 */
package ui

import android.view.View

object ViewUtils {
    @JvmStatic
    fun gone(view: View) {
        view.visibility = View.GONE
    }

    @JvmStatic
    fun visible(view: View) {
        view.visibility = View.VISIBLE
    }
}
