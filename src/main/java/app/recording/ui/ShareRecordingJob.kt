/*
 * Opens the system chooser so the user can share one or more recordings as audio streams.
 */
package app.recording.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.audioRec.R

class ShareRecordingJob(private val activity: Activity, private val uris: ArrayList<Uri>) {
    /**
     * The user can share either just one file, or multiple files at the same time.
     */
    fun share() {
        val intent = Intent()
        // SEND_MULTIPLE is used even for a single URI, so one file goes through the same list
        // extra.
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.type = "audio/*"

        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

        // Any exception while building or starting the chooser is logged and swallowed, so the
        // caller gets no signal.
        try {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            val i = Intent.createChooser(
                    intent,
                    activity.getString(R.string.share_via)
            )
            activity.startActivity(i)
        } catch (e: Exception) {
            Log.e("ShareRecordingJob", e.message, e)
        }
    }
}
