/*
 * Single callback reporting SeekBar progress changes and whether the user caused them.
 */
package app.playback2

import android.widget.SeekBar

interface ProgressListener {

    fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
}
