/*
 * Forwards PlayerSeekBar's progress events to its ProgressListeners and marks a drag in touching,
 * which stops the progress animation. When the drag ends, it asks the session's transport controls
 * to seek to the dropped position.
 */
package audiorec.com.gui.playback.ui

import android.util.Log
import android.widget.SeekBar

class SeekBarListener(private val seekBar: PlayerSeekBar) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean) {

        Log.w("cucucu", "Nooooo click")
        for (l in this.seekBar.listeners)
            l.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        Log.w("cucucu", "bububububu")
        this.seekBar.touching = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val controller = this.seekBar.mediaBrowserHelper?.getTransportControls()

        // Without a helper no seek is sent, but touching is still cleared.
        controller?.seekTo(this.seekBar.progress.toLong())
        this.seekBar.touching = false
    }
}
