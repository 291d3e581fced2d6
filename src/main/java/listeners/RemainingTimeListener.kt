/*
 * Single-method callback; the remaining time arrives already formatted as text, not as a number.
 */
package listeners

/** Receives the formatted remaining recording time. */
interface RemainingTimeListener {
    fun onRemainingTimeChanged(remainingTime: String)
}
