/*
 * Single-method callback that receives an already built UserFacingException.
 */
package receivers

import app.errors.UserFacingException

/** Shown a recording or settings error that the user should see. */
interface AudioRecErrorListener {
    fun onAudioRecError(ex: UserFacingException)
}
