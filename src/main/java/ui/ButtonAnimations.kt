/*
 * Stateless helpers that fade views in and out over 200 ms with ViewPropertyAnimator, plus pair
 * versions for two buttons at once. Each call cancels the view's running animation first, so a
 * fade in stops a pending fade out before its end action can hide the view.
 */
package ui

import android.view.View

/** Short fades for the recorder's side buttons. */
object ButtonAnimations {
    private const val DURATION = 200L

    fun fadeIn(view: View) {
        view.animate().cancel()
        // A view that is already visible keeps its current alpha, so a fade in during a fade out
        // resumes from there instead of jumping to 0.
        if (view.visibility != View.VISIBLE) view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION).start()
    }

    /** Fades out to INVISIBLE, so the layout keeps its place. */
    fun fadeOut(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(DURATION).withEndAction { view.visibility = View.INVISIBLE }.start()
    }

    fun swapIn(first: View, second: View) {
        fadeIn(first)
        fadeIn(second)
    }

    fun swapOut(first: View, second: View) {
        fadeOut(first)
        fadeOut(second)
    }
}
