/*
 * Lets the user pick a range of whole seconds on a PlayerRangeBar, preview it, and pass the chosen
 * start and end milliseconds, plus a keep-or-cut choice, to a TrimDialogFragment. onCreate runs
 * setUp, which binds the views, reads the Recording from the intent and fills in a suggested file
 * name on a background coroutine. onStart builds a MediaPlayerController and wires it and
 * RangeBarListener into the range bar; onStop undoes this and releases the player. Player state
 * reaches the UI through PlaybackCallback, while range edits and the mark buttons all end in
 * updateSelection, which redraws the status, times and trim button tint.
 */
package audiorec.com.gui.playback.trim

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.audio.Analytics
import app.audio.TimeFormatter
import app.entitlement.EntitlementService
import app.drawer.PresenterActivity
import app.recording3.Mp4Recording
import app.recording3.Recording
import app.recording3.AmrRecording
import app.trim.TrimDialogFragment
import app.trim.TrimInfo
import app.ui.helpers.AppUtils
import com.audioRec.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import recordpath.FileNaming
import recordpath.PathProviderHolder
import java.io.File

/**
 * For internal seek, UI uses `(range) leftIndex` to `(range) rightIndex` and ms uses `leftIndex * 1000` for
 * milliseconds to `rightIndex * 1000` (which are synchronized).
 *
 * During Trim UI event, it uses `leftIndex * 1000` for start ms and `rightIndex * 1000` for end ms.
 */
class TrimActivity : PresenterActivity(), DialogInterface.OnCancelListener {

    private lateinit var rangeBar: PlayerRangeBar
    private var playButton: ImageView? = null
    private lateinit var statusTextView: TextView
    private lateinit var startTextView: TextView
    private lateinit var endTextView: TextView
    private lateinit var totalDurationTextView: TextView
    private lateinit var remainingDurationTextView: TextView
    private lateinit var playSelectedButton: TextView
    private lateinit var fileNameEditText: EditText
    private lateinit var trimButton: FloatingActionButton
    private lateinit var radioGroup: RadioGroup

    /**
     * Set once in setUp from the intent extra, which throws if it is absent, so the later `!!`
     * uses depend on setUp having run.
     */
    private var recording: Recording? = null
    /**
     * Exists only between onStart and onStop, so every button handler reaches it with `?.` and
     * does nothing while it is null.
     */
    private var playbackController: MediaPlayerController? = null

    /**
     * Kept as single instances so that onStop can remove the same objects that onStart registered.
     */
    private val playbackCallback = PlaybackCallback()
    private val rangeBarListener = RangeBarListener()

    override fun showsHomeUp(): Boolean {
        return true
    }

    /**
     * Maps the theme number and dark mode flag to a style; a theme number outside 1 to 6 returns
     * 0.
     */
    override fun getThemeResId(theme: Int, isDarkMode: Boolean): Int {
        return when (theme) {
            1 -> if (isDarkMode) R.style.AppTheme_Dark else R.style.AppTheme
            2 -> if (isDarkMode) R.style.AppTheme_Dark_Green else R.style.AppTheme_Green
            3 -> if (isDarkMode) R.style.AppTheme_Dark_Red else R.style.AppTheme_Red
            4 -> if (isDarkMode) R.style.AppTheme_Dark_Yellow else R.style.AppTheme_Yellow
            5 -> if (isDarkMode) R.style.AppTheme_Dark_Pink else R.style.AppTheme_Pink
            6 -> if (isDarkMode) R.style.AppTheme_Dark_Gray else R.style.AppTheme_Gray
            else -> 0
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun forwardButtonPressed(view: View) {
        // Moves 5 ticks (seconds) forward, clamped to the last tick: with tickCount 61, max is 60,
        // so index 57 seeks to 60 and index 50 seeks to 55, which is 55000 ms.
        val index = rangeBar.middleIndex
        val max = rangeBar.tickCount - 1
        val seek = if (index > max - 5) max else index + 5
        playbackController?.seekTo(seek * 1000, true)
    }

    @Suppress("UNUSED_PARAMETER")
    fun markEndButtonPressed(view: View) {
        val middleIndex = rangeBar.middleIndex
        val leftIndex = rangeBar.leftIndex

        // Puts the right thumb on the playhead, and pulls the left thumb back if it lay past it,
        // so left never exceeds right; equal thumbs then show as invalid in updateSelection.
        rangeBar.setRightProgress(middleIndex)
        if (leftIndex > middleIndex) {
            rangeBar.setLeftProgress(middleIndex)
        }
        updateSelection()
    }

    @Suppress("UNUSED_PARAMETER")
    fun markStartButtonPressed(view: View) {
        val middleIndex = rangeBar.middleIndex
        val rightIndex = rangeBar.rightIndex

        // Mirrors markEndButtonPressed: the left thumb goes to the playhead, and the right thumb
        // is pushed forward if it was behind, so that left ≤ right always holds.
        rangeBar.setLeftProgress(middleIndex)
        if (middleIndex > rightIndex) {
            rangeBar.setRightProgress(middleIndex)
        }
        updateSelection()
    }

    /**
     * Any cancel that reports to this listener closes the whole screen, not just the dialog.
     */
    override fun onCancel(dialogInterface: DialogInterface) {
        Toast.makeText(this, R.string.operation_cancelled, Toast.LENGTH_SHORT).show()
        dialogInterface.dismiss()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trim)
        setUp(intent, savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A new controller is built on every start because onStop releases and drops the previous one;
     * with no recording nothing is wired.
     */
    override fun onStart() {
        super.onStart()
        rangeBar.callback = rangeBarListener
        recording?.apply {
            val controller = MediaPlayerController(absolutePath)
            playbackController = controller
            controller.addCallback(playbackCallback)
            rangeBar.playbackController = controller
        }
    }

    override fun onStop() {
        // Detaches the range bar and the callback before release so that the released player is no
        // longer referenced by the UI.
        rangeBar.callback = null
        playbackController?.let {
            rangeBar.playbackController = null
            it.removeCallback(playbackCallback)
            it.release()
            playbackController = null
        }
        super.onStop()
    }

    @Suppress("UNUSED_PARAMETER")
    fun playButtonPressed(view: View) {
        playbackController?.togglePlayPause()
    }

    @Suppress("UNUSED_PARAMETER")
    fun playSelectedButtonPressed(view: View) {
        val leftIndex = rangeBar.leftIndex
        val rightIndex = rangeBar.rightIndex

        // The stop point is the right index, and the seek starts at left * 1000 ms; play is
        // toggled only when paused, so a preview that is already running keeps going rather than
        // stopping.
        rangeBar.setStopPoint(rightIndex)
        playbackController?.apply {
            seekTo(leftIndex * 1000, true)
            if (!isPlaying) {
                togglePlayPause()
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun rewindButtonPressed(view: View) {
        val index = rangeBar.middleIndex
        // Moves 5 seconds back, clamped at 0: index 3 seeks to 0, and index 12 seeks to 7000 ms.
        val seek = if (index < 5) 0 else index - 5
        playbackController?.seekTo(seek * 1000, true)
    }

    @Suppress("UNUSED_PARAMETER")
    fun trimButtonPressed(view: View) {
        val startIndex = rangeBar.leftIndex
        val endIndex = rangeBar.rightIndex
        // Converting to Long before the multiply keeps the millisecond values in Long arithmetic.
        val start = startIndex.toLong() * 1000
        val end = endIndex.toLong() * 1000

        // Both values are multiples of 1000, so this rejects exactly the cases where end ≤ start.
        if (end - start < 1) {
            Toast.makeText(this, R.string.invalid_selection, Toast.LENGTH_SHORT).show()
            return
        }

        // Selecting the full range, from the first tick to the last, would trim nothing, so it is
        // rejected as well.
        if (startIndex == 0 && endIndex == rangeBar.tickCount - 1) {
            Toast.makeText(this, R.string.invalid_selection, Toast.LENGTH_SHORT).show()
            return
        }

        val src = recording!!.file.absolutePath
        val dest = getTrimmedFilePath()
        // Refuses a destination path equal to the source so that the recording is not overwritten
        // in place.
        if (TextUtils.equals(src, dest)) {
            Toast.makeText(this, R.string.could_not_overwrite, Toast.LENGTH_SHORT).show()
            return
        }

        playbackController?.apply {
            // Pause the recording if playing during trim dialog.
            if (isPlaying) {
                togglePlayPause()
            }
        }

        // cutOut is true only when the keep-unselected-area option is checked.
        val cutOut = radioGroup.checkedRadioButtonId == R.id.keepUnselectedArea_radioButton

        val trimDialog = TrimDialogFragment()
        val bundle = Bundle()
        val info = TrimInfo().also {
            it.recording = recording
            it.path = dest
            it.startMillis = start
            it.endMillis = end
            it.cutOut = cutOut
        }
        // The dialog gets the recording, destination and range only through this arguments bundle,
        // under "trim_info".
        bundle.putParcelable("trim_info", info)
        trimDialog.arguments = bundle
        trimDialog.show(supportFragmentManager, "trim_dialog")
    }

    private fun setUp(intent: Intent, savedInstanceState: Bundle?) {
        rangeBar = findViewById(R.id.range_bar)
        playButton = findViewById(R.id.play_button)
        statusTextView = findViewById(R.id.status_textView)
        startTextView = findViewById(R.id.start_textView)
        endTextView = findViewById(R.id.end_textView)
        totalDurationTextView = findViewById(R.id.totalDuration_textView)
        remainingDurationTextView = findViewById(R.id.remainingDuration_textView)
        playSelectedButton = findViewById(R.id.playSelected_button)
        fileNameEditText = findViewById(R.id.trimmedFileName_editText)
        trimButton = findViewById(R.id.trim_button)
        radioGroup = findViewById(R.id.radio_group)

        rangeBar.setDrawTicks(false)

        // The extra under "file_path" must be a parcelable Recording; without one the screen
        // throws on creation.
        recording = intent.getParcelableExtra("file_path")
                ?: throw NullPointerException("recording passed cannot be null;")

        // The next free name is looked up off the main thread; only the base name, without its
        // extension, is posted back to the edit text on Main.
        CoroutineScope(Dispatchers.Default + Job()).launch {
            val path = PathProviderHolder.getInstance().nextAvailableName(this@TrimActivity, "." + recording!!.extension)
            val fileName = File(path).name
            withContext(Dispatchers.Main) {
                fileNameEditText.setText(FileNaming.getBaseName(fileName))
            }
        }

        // A local copy lets the `is` checks smart-cast the nullable property.
        val recording = recording
        // The keep-or-discard choice is hidden for AMR recordings, which have no trim path, and for MP4
        // ones below API 18, where no MediaMuxer can write them.
        if (recording is AmrRecording || (recording is Mp4Recording && !Analytics.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2))) {
            radioGroup.visibility = View.GONE
        }

        if (radioGroup.visibility == View.VISIBLE) {
            // Runs once after the first layout pass, because it removes itself at once; if the
            // radio group sits above the trim button, the button is aligned to the parent's end.
            trimButton.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    trimButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (AppUtils.isViewAbove(radioGroup, trimButton)) {
                        // To RIGHT
                        val params = trimButton.layoutParams as RelativeLayout.LayoutParams
                        params.addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
                }
            })
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
    }

    /**
     * [left] and [right] are range indices in seconds; -1 uses the range bar's current index.
     */
    private fun updateSelection(left: Int = -1, right: Int = -1) {
        // tickStart and tickEnd are Floats, so the indices are converted before comparing. With a
        // 0 to 60 bar, the pair (0, 60) gives invalid_selection_1, (20, 20) gives
        // invalid_selection_2, and (10, 25) is valid with a 15000 ms duration.
        val defLeft = rangeBar.tickStart
        val defRight = rangeBar.tickEnd
        // Listener calls pass the new indices directly; button calls pass the -1 defaults and read
        // the bar's current indices.
        val leftIndex = if (left > -1) left else rangeBar.leftIndex
        val rightIndex = if (right > -1) right else rangeBar.rightIndex

        var statusDrawable: Drawable? = null
        if (leftIndex.toFloat() == defLeft && rightIndex.toFloat() == defRight) {
            statusTextView.setText(R.string.invalid_selection_1)
            statusDrawable = AppUtils.resolveThemeDrawable(R.attr.warningRedIcon, getTheme(), theme, this)
            playSelectedButton.visibility = View.GONE
            // In both invalid cases the Play Selected button is hidden and the trim button is
            // tinted gray, but it can still be pressed; trimButtonPressed checks the range again.
            trimButton.backgroundTintList = ColorStateList.valueOf(Analytics.getColor(R.color.accent_gray))
        } else if (leftIndex >= rightIndex) {
            statusTextView.setText(R.string.invalid_selection_2)
            statusDrawable = AppUtils.resolveThemeDrawable(R.attr.warningRedIcon, getTheme(), theme, this)
            playSelectedButton.visibility = View.GONE
            trimButton.backgroundTintList = ColorStateList.valueOf(Analytics.getColor(R.color.accent_gray))
        } else {
            val diffDuration = TimeFormatter.formatDuration((rightIndex - leftIndex) * 1000L)
            statusTextView.text = getString(R.string.valid_selection, diffDuration)
            playSelectedButton.visibility = View.VISIBLE
            trimButton.backgroundTintList = ColorStateList.valueOf(EntitlementService.themeColor(this, R.attr.colorAccent))
        }

        // statusDrawable is still null in the valid case, so this also removes any warning icon
        // left from an earlier invalid state.
        statusTextView.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, null, null, null)
        startTextView.text = TimeFormatter.formatDuration(leftIndex * 1000L)
        endTextView.text = TimeFormatter.formatDuration(rightIndex * 1000L)
    }

    private fun applyPlayButtonActivated(activated: Boolean) {
        playButton?.isActivated = activated
    }

    private fun addKeepScreenOn() {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun clearKeepScreenOn() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun applyDurationVisibility(visibility: Int) {
        totalDurationTextView.visibility = visibility
        remainingDurationTextView.visibility = visibility
    }

    /**
     * Returns the path of the trimmed file built from the entered file name and the recording's extension.
     */
    private fun getTrimmedFilePath(): String {
        // The name comes from the edit text as typed; trimButtonPressed compares the result with
        // the source path before using it.
        return PathProviderHolder.getInstance().buildFilePath(this, fileNameEditText.text.toString(), "." + recording!!.extension)
    }

    private inner class PlaybackCallback : MediaPlayerController.PlaybackCallback {

        @SuppressLint("SetTextI18n")
        override fun onStateChanged(state: Int) {
            when (state) {
                MediaPlayerController.STATE_ERROR -> {
                    applyDurationVisibility(View.INVISIBLE)
                    Toast.makeText(this@TrimActivity, R.string.error, Toast.LENGTH_SHORT).show()
                    clearKeepScreenOn()
                }
                MediaPlayerController.STATE_PREPARED -> {
                    val duration = TimeFormatter.formatDuration(playbackController!!.duration.toLong())
                    totalDurationTextView.text = "/ $duration"
                    updateSelection()
                    applyDurationVisibility(View.VISIBLE)
                }
                MediaPlayerController.STATE_PLAYING -> {
                    addKeepScreenOn()
                    applyPlayButtonActivated(true)
                }
                // This undoes what STATE_PLAYING sets: the screen-on flag and the activated play button.
                MediaPlayerController.STATE_PAUSED -> {
                    clearKeepScreenOn()
                    applyPlayButtonActivated(false)
                }
            }
        }

        override fun onSeek(position: Int, fromUser: Boolean) {
            // Do nothing.
        }

        override fun onCompleted() {
            // The range bar follows the controller through its own callback.
        }
    }

    private inner class RangeBarListener : PlayerRangeBar.RangeCallback {
        override fun onRangeChanged(leftIndex: Int, rightIndex: Int) {
            updateSelection(leftIndex, rightIndex)
        }

        override fun onProgressChanged(progress: Int) {
            // progress is in seconds, like the range indices, so it is converted to milliseconds
            // before formatting.
            remainingDurationTextView.text = TimeFormatter.formatDuration(progress * 1000L)
        }
    }
}
