/*
 * Shows the current recording's file name and an estimate of the recording time left. Both are
 * refreshed when the view attaches, when it becomes visible, and when the recorder reports a start
 * or a save. The view registers as a RecorderManager observer while attached and unregisters on
 * detach. It clears the name when a recording stops, is deleted or is canceled. The name is read
 * on the calling thread, while the remaining-time estimate is computed on an IO coroutine and
 * handed to the child TotalRemainingDurationTextView, which posts the text to its own handler.
 */
package audiorec.com.gui.views

import app.audio.AudioSettings

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import audiorec.com.gui.recorder.RecorderManager

import recordpath.PathProviderHolder

import com.audioRec.R

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File

import listeners.RecorderListener

import receivers.RecordingEventsReceiver

class RecordingDescriptionLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    RecorderListener, RecordingEventsReceiver.Listener {

    /**
     * Both child references stay null until onFinishInflate runs, so any update before then does
     * nothing for that part.
     */
    private var remainingDurationView: TotalRemainingDurationTextView? = null
    private var recordingNameView: TextView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        remainingDurationView = findViewById(R.id.TotalRemainingDurationtextView1)
        recordingNameView = findViewById(R.id.recordingNameTextView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            RecorderManager.getInstance().addObserver(this)
            updateDescriptionText()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) {
            cleanup()
        }
    }

    fun cleanup() {
        RecorderManager.getInstance().removeObserver(this)
    }

    override fun onRecordingStarted() {
        updateDescriptionText()
    }

    override fun onRecordingSaved(fileWasRenamed: Boolean) {
        updateDescriptionText()
    }

    override fun onRecordingDeleted() {
        recordingNameView?.text = ""
    }

    override fun onRecordingStopped() {
        recordingNameView?.text = ""
    }

    override fun onRecordingPaused() {
    }

    override fun onRecordingCanceled() {
        recordingNameView?.text = ""
    }

    override fun onRecordingResumed() {
    }

    fun updateDescriptionText() {
        recordingNameView?.let {
            val recordingName: String = RecorderManager.getInstance().currentFileName
            // An empty currentFileName leaves the previous name on screen; for example,
            // "/sdcard/Rec/a.m4a" is shown as "a.m4a".
            if (!TextUtils.isEmpty(recordingName)) {
                //show the file name part of the path
                it.text = File(recordingName).name
            }
        }
        remainingDurationView?.let {
            //launch is a coroutine function
            GlobalScope.launch(Dispatchers.IO) {
                val pathProvider =
                    PathProviderHolder.DefaultStorage.getProvider()
                val dir = pathProvider.getRecordingDir(context)
                val remainingSpace: String =
                    AudioSettings.formatEstimatedDuration(context, dir.absolutePath)
                it.onRemainingTimeChanged(remainingSpace)
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            if (!isInEditMode) {
                updateDescriptionText()
            }
        }
    }
}
