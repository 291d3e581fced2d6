/*
 * Builds the dialog's view, maps between seek bar steps and dB, and writes the chosen value only
 * when OK is pressed; cancel leaves the stored gain as it was.
 */
package audiorec.com.gui.gain

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView
import app.audio.Analytics
import app.audio.AudioSettings
import com.audioRec.R
import preferences.AppPreferences
import java.text.DecimalFormat
import kotlin.math.abs

/**
 * Builds the gain dialog of [GainDialogFragment]: a seek bar over [GainRange] and its value; OK
 * stores the value under gain_key, as the settings' gain preference does.
 */
class GainDialogBuilder(private val fragment: GainDialogFragment) {

    fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = fragment.requireContext()
        val key = context.getString(R.string.gain_key)
        val view = LayoutInflater.from(context).inflate(R.layout.gain_dialog_layout, null)
        val seekBar = view.findViewById<SeekBar>(R.id.seekBar1)!!
        val valueText = view.findViewById<TextView>(R.id.fakeView2)!!

        // Set before the progress so that the progress is clamped to 0..max: 10 * 2 / 0.5 gives 40
        // steps.
        seekBar.max = (abs(GainRange.minGain) * 2.0 / GainRange.step).toInt()
        val saved = AudioSettings.getSavedGainValue(context)
        val gain = Analytics.parseGain(saved, Analytics.getGainMode(context)).toDouble()
        // A NaN parse result puts the bar at 0 dB, progress 20; values beyond the range are
        // clamped by the seek bar.
        seekBar.progress = if (gain.isNaN()) toProgress(0.0) else toProgress(gain)
        // The listener is attached after this, so the first text must be set here.
        valueText.text = format(seekBar.progress)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                valueText.text = format(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })

        return AlertDialog.Builder(context)
            .setTitle(R.string.gain_title)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                AppPreferences.getInstance().putString(key, format(seekBar.progress))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * Step to dB: progress 25 gives -10 + 12.5 = 2.5, written with one decimal in the default
     * locale's format.
     */
    private fun format(progress: Int): String =
        DecimalFormat("0.0").format(GainRange.minGain + progress * GainRange.step)

    /**
     * Truncates toward zero: 3.2 dB gives 26.4, so progress 26, shown as 3.0.
     */
    private fun toProgress(gain: Double): Int = ((gain - GainRange.minGain) / GainRange.step).toInt()
}
