/*
 * Accepts a MediaControllerCompat.Callback for the implementing class to register.
 */
package app.media

import android.support.v4.media.session.MediaControllerCompat

interface MediaSessionListener {
    fun registerCallback(controllerCompatCallback: MediaControllerCompat.Callback)
}
