package app.recording.ui

import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.playback2.RingtonePermissionDialog
import app.recording3.Recording
import com.audioRec.R

class RingtoneSetter(
        private val context: Context,
        private val ringtone: Recording,
        private val fragmentManager: FragmentManager,
        private val targetFragment: Fragment
) {

    /**
     * Sets the file as the default ringtone.
     * @return false if the permission to write system settings is missing (an explanation dialog is shown then), true otherwise.
     * If true is returned, this doesn't mean that the operation succeeded, but if false is returned, it is guaranteed that it won't succeed because of missing permission.
     */
    fun setAsRingtone(): Boolean {
        // From API 23, writing system settings needs a user grant; without it, only the
        // explanation dialog is shown and nothing is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            val explanationDialog = RingtonePermissionDialog()
            val args = Bundle()
            args.putString(
                    "message_key",
                    context.getString(R.string.ringtone_permission_explanation)
            )
            explanationDialog.arguments = args
            explanationDialog.setTargetFragment(targetFragment, 333)
            explanationDialog.show(fragmentManager, "ringtone_permission_explanation")
            return false // operation didn't succeed
        }

        // Exceptions reach the caller, so true means the insert and settings write did not throw,
        // not that the ringtone took effect.
        try {
            // Set the flag in the database to mark this as a ringtone
            val values = ContentValues()
            // Keys are MediaStore audio column names given as raw strings.
            // From API 29 MediaStore refuses _data: the entry gets a name and a place, and the bytes below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                values.put("_data", ringtone.file.absolutePath)
            else
                values.put("relative_path", Environment.DIRECTORY_RINGTONES)
            values.put("_display_name", ringtone.file.name)
            values.put("title", ringtone.nameWithoutExtension)
            values.put("_size", ringtone.file.length())
            values.put("mime_type", ringtone.getMimeType())
            values.put("artist", "AudioRec")
            values.put("duration", ringtone.durationMillis)
            values.put("is_ringtone", true)
            values.put("is_notification", false)
            values.put("is_alarm", false)
            values.put("is_music", false)

            // Throws NullPointerException when no content URI is found for the path.
            val uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.absolutePath)!!

            val contentResolver = context.contentResolver

            val newUri = contentResolver.insert(uri, values)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                contentResolver.openOutputStream(newUri!!)!!.use { out -> ringtone.file.inputStream().use { it.copyTo(out) } }

            RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
            )

            // operation probably succeeded
            return true
        } catch (t: Exception) {
            throw t
        }
    }
}
