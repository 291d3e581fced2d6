/*
 * Builds a plain-text send intent and starts a chooser for it, from the given activity or, when
 * there is none, from the application context.
 */
package app.recording.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import core.AppContext
import com.audioRec.R

/**
 * Lets the user send a problem report: a share chooser with the subject and a text holding the
 * app version, the device and the Android version.
 */
class ProblemReportTask(private val subject: String, private val activity: Activity?) {

    fun execute() {
        val context = activity ?: AppContext.context
        // If the package lookup throws, the version shows as "?" and the report still goes ahead.
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "?"
        }
        val body = context.getString(R.string.problem_report_body, version,
            Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        val chooser = Intent.createChooser(intent, context.getString(R.string.report))
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (activity == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
