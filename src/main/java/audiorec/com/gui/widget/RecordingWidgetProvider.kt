/*
 * Drives the home-screen recording widget. A tap broadcasts com.audioRec.RECORD back to this
 * provider, which stops an active or paused recording or else starts a new one. Update, enable and
 * option-change events redraw the button icon from RecorderManager's state. Every redraw builds a
 * fresh RemoteViews and reattaches the tap intent, since the new views replace the old ones. The
 * recordPending flag ties taps to redraws: after one tap, further taps are dropped until an
 * update, enable or options event clears it.
 */
package audiorec.com.gui.widget

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import audiorec.com.gui.main.AudioRecActivity

import audiorec.com.gui.recorder.RecorderManager

import com.audioRec.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import core.AppContext
import preferences.AppPreferences

class RecordingWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Shared by all widget instances in the process and lost if the process restarts; true
         * means a tap was handled and no redraw has happened since.
         */
        private var recordPending = false
    }

    /**
     * Rebinds the tap for this widget, then redraws every instance; here a paused recorder gets
     * showStopWidget, which always keeps the broadcast tap.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

        bindRecordClick(context, appWidgetManager, appWidgetId)

        recordPending = false
        val recorderManager: RecorderManager = RecorderManager.getInstance()
        if (recorderManager.isRecording) {
            showRecordingWidget(context, appWidgetManager)
        } else if (RecorderManager.getInstance().isPaused) {
            showStopWidget(context, appWidgetManager)
        } else {
            showIdleWidget(context, appWidgetManager)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class first dispatches the standard widget broadcasts, such as sending update
        // to onUpdate, before the checks below run.
        super.onReceive(context, intent)

        val action = intent.action
        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action, ignoreCase = true) ||
            AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action, ignoreCase = true)
        ) {
            recordPending = false

            val recorderManager: RecorderManager = RecorderManager.getInstance()
            // Unlike onAppWidgetOptionsChanged, this path draws a paused recorder with
            // showRecordingWidget, so the ask-for-filename tap redirect can also apply while
            // paused.
            if (recorderManager.isRecording || RecorderManager.getInstance().isPaused) {
                showRecordingWidget(context, appWidgetManager)
            } else {
                showIdleWidget(context, appWidgetManager)
            }
        } else if ("com.audioRec.RECORD".equals(action, ignoreCase = true)) {
            // Taps that arrive before the next redraw are dropped; without this check, a double
            // tap could start a recording and then stop it at once.
            if (recordPending) return

            val recorderManager: RecorderManager = RecorderManager.getInstance()
            if (recorderManager.isRecording) {
                //stop if recording
                RecorderManager.getInstance().stopRecording()
            } else if (RecorderManager.getInstance().isPaused) {
                //stop if paused
                RecorderManager.getInstance().stopRecording()
            } else {
                //not recording or paused so start one
                CoroutineScope(Dispatchers.Default + Job()).launch {
                    // Runs on a Default-dispatcher coroutine so onReceive returns without waiting
                    // for the start.
                    RecorderManager.getInstance().startRecording(context)
                }
            }

            recordPending = true
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Only reattaches the tap intent; the icon comes from the layout until a state-based
        // redraw runs.
        for (appWidgetId in appWidgetIds) {
            bindRecordClick(context, appWidgetManager, appWidgetId)
        }
    }

    private fun bindRecordClick(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Updates just this widget id, unlike the show* methods, which update every instance
        // through the ComponentName.
        val views = RemoteViews(context.packageName, R.layout.recording_widget_layout)
        views.setOnClickPendingIntent(R.id.widget_layout, recordIntent(context))

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * The tap broadcast "com.audioRec.RECORD"; every update sets it again, because each update
     * replaces the whole RemoteViews.
     */
    private fun recordIntent(context: Context): PendingIntent {
        val intent: Intent = Intent(context, RecordingWidgetProvider::class.java)
        intent.setAction("com.audioRec.RECORD")
        // From API level S an explicit mutability flag is required; with request code 0 and an
        // identical intent, every call resolves to the same PendingIntent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            ) else { PendingIntent.getBroadcast(
                context,
                0,
                intent,
                0
            )
            }
    }

    private fun showRecordingWidget(context: Context, appWidgetManager: AppWidgetManager) {
        val views = RemoteViews(context.packageName, R.layout.recording_widget_layout)
        val componentName = ComponentName(context, RecordingWidgetProvider::class.java)
        views.setImageViewResource(R.id.record_button, R.drawable.stop_button)
        views.setOnClickPendingIntent(R.id.widget_layout, recordIntent(context))
        // When the ask-for-filename preference is on, a tap instead opens AudioRecActivity with
        // WIDGET_STOP_ACTION, replacing the broadcast set above, so stopping goes through the
        // activity.
        if (AppPreferences.getInstance().getBoolean(
                AppContext.context.getString(R.string.ask_for_filename_key), false)) {

            val intent = Intent(context, AudioRecActivity::class.java)
            intent.setAction(AudioRecActivity.WIDGET_STOP_ACTION)
            views.setOnClickPendingIntent(R.id.widget_layout,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                else PendingIntent.getActivity(context, 0, intent, 0))
        }

        appWidgetManager.updateAppWidget(componentName, views)
    }

    /**
     * Shows the same stop icon as showRecordingWidget, but the tap always stays the RECORD
     * broadcast.
     */
    private fun showStopWidget(context: Context, appWidgetManager: AppWidgetManager) {
        val views = RemoteViews(context.packageName, R.layout.recording_widget_layout)
        val componentName = ComponentName(context, RecordingWidgetProvider::class.java)
        views.setImageViewResource(R.id.record_button, R.drawable.stop_button)
        views.setOnClickPendingIntent(R.id.widget_layout, recordIntent(context))

        appWidgetManager.updateAppWidget(componentName, views)
    }

    private fun showIdleWidget(context: Context, appWidgetManager: AppWidgetManager) {
        val views = RemoteViews(context.packageName, R.layout.recording_widget_layout)
        val componentName = ComponentName(context, RecordingWidgetProvider::class.java)
        // The record icon marks the idle state, in which a tap starts a recording.
        views.setImageViewResource(R.id.record_button, R.drawable.record_button)
        views.setOnClickPendingIntent(R.id.widget_layout, recordIntent(context))

        appWidgetManager.updateAppWidget(componentName, views)
    }
}
