/*
 * Four callbacks without default bodies, so implementers must supply each one.
 */
package app.recording.ui

/** Progress and outcome of one trim run by TrimManager. */
interface TrimListener {
    fun onError()

    /** percent goes from 0 to 100. */
    fun onProgress(percent: Double)

    fun onFinished()

    fun onCancel()
}
