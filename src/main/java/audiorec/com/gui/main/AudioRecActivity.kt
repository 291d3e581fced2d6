/*
 * Hosts the recorder and player pages and wires them together: each page gets a listener object
 * from this activity, whose calls switch tabs or reach the player fragment when it exists. Error
 * and dialog requests arrive as local broadcasts, registered in onCreate and unregistered in
 * onDestroy. Launch intents and new intents both pass through handleIntent, which reacts to the
 * widget's stop action.
 */
package audiorec.com.gui.main

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.Window
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.drawer.AudioRecActivityPresenter
import app.drawer.PresenterActivity
import app.errors.UserFacingException
import app.player.PlayerTabListener
import audiorec.com.gui.gain.GainDialogFragment
import audiorec.com.gui.playback.ui.fragment.PlayerFragment
import app.recording3.Recording
import audiorec.com.gui.recorder.RecorderManager
import com.audioRec.R
import com.google.android.material.tabs.TabLayout
import receivers.AudioRecErrorListener
import receivers.ErrorReceiver
import recorder.callback.RecorderEventListener

/**
 * The main screen: a drawer, the toolbar and a pager with the recorder (tab 0) and the player
 * (tab 1). Most of the work is done by [AudioRecActivityPresenter].
 */
class AudioRecActivity : PresenterActivity(), AudioRecErrorListener {

    lateinit var toolbar: Toolbar
    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: MainPagerAdapter
    /**
     * Both receivers live as long as this activity and are registered only between onCreate and
     * onDestroy.
     */
    private val errorReceiver = ErrorReceiver()
    private val dialogReceiver = DialogReceiver()

    /**
     * Null while page 1 has no fragment or holds another type, so every player call below is
     * skipped then.
     */
    val playerFragment: PlayerFragment?
        get() = pagerAdapter.getFragment(1) as? PlayerFragment

    /**
     * Values outside 1..6 give 0 here, while ShopActivity falls back to AppTheme.
     */
    override fun getThemeResId(themeMode: Int, darkTheme: Boolean): Int = when (themeMode) {
        1 -> if (darkTheme) R.style.AppTheme_Dark else R.style.AppTheme
        2 -> if (darkTheme) R.style.AppTheme_Dark_Green else R.style.AppTheme_Green
        3 -> if (darkTheme) R.style.AppTheme_Dark_Red else R.style.AppTheme_Red
        4 -> if (darkTheme) R.style.AppTheme_Dark_Yellow else R.style.AppTheme_Yellow
        5 -> if (darkTheme) R.style.AppTheme_Dark_Pink else R.style.AppTheme_Pink
        6 -> if (darkTheme) R.style.AppTheme_Dark_Gray else R.style.AppTheme_Gray
        else -> 0
    }

    // The drawer toggle is the home button here.
    override fun showsHomeUp() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the presenter already exists during the base class's
        // onCreate.
        presenter = AudioRecActivityPresenter(this)
        // The toolbar below is the action bar, so the theme's window action bar is dropped (before
        // super.onCreate, where restored fragments already install the window's content).
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_rec)
        // A layout without this id throws here because of the non-null assertion.
        toolbar = findViewById<Toolbar>(R.id.acb_toolbar)!!
        setSupportActionBar(toolbar)

        viewPager = findViewById<ViewPager>(R.id.view_pager)!!
        // The pager adapter uses the activity's fragment manager, and page index 1 is the one
        // playerFragment reads.
        pagerAdapter = MainPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        val tabs = findViewById<TabLayout>(R.id.tab_layout)!!
        // Tabs are created from the adapter's pages, so icons can only be set after this; getTabAt
        // returns null for a missing tab and its icon is skipped.
        tabs.setupWithViewPager(viewPager)
        tabs.getTabAt(0)?.setIcon(R.drawable.ic_tab_recorder)
        tabs.getTabAt(1)?.setIcon(R.drawable.ic_tab_recordings)

        // The drawer and the ads need the views above.
        (presenter as AudioRecActivityPresenter).onPreCreate(savedInstanceState)

        errorReceiver.setListener(this)
        // Registered on the application context's manager; onDestroy unregisters both from the
        // same instance.
        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        broadcastManager.registerReceiver(errorReceiver, IntentFilter("AUDIO_REC_ERRORS"))
        broadcastManager.registerReceiver(dialogReceiver, IntentFilter("AUDIO_REC_DIALOG"))

        // Only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            (presenter as AudioRecActivityPresenter).checkDriveSignIn()
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * The widget opens this screen to stop the recording when a file name is asked for after
     * recording: the recorder tab then shows the rename dialog for the new file.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == WIDGET_STOP_ACTION) {
            // Handled once, not again after recreation.
            intent.action = null
            showTab(0)
            val manager = RecorderManager.instance
            // Without an active or paused recording, the intent only shows the recorder tab.
            if (manager.isRecording || manager.isPaused) {
                manager.stopRecording()
            }
        }
    }

    fun showTab(position: Int) {
        viewPager.currentItem = position
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first, delivering the result to fragments before the presenter sees it.
        super.onActivityResult(requestCode, resultCode, data)
        (presenter as AudioRecActivityPresenter).onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val activityPresenter = presenter as AudioRecActivityPresenter
        // An open drawer is closed first.
        if (activityPresenter.isDrawerOpen(Gravity.START)) {
            activityPresenter.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The recorder tab's requests for the player tab (set on RecorderFragment).
     */
    val recorderEvents: RecorderEventListener = object : RecorderEventListener {
        /** Plays the recording that was just stopped. */
        override fun play(recording: Recording) {
            // Switches to the player page first, then plays through its fragment if it exists.
            showTab(1)
            playerFragment?.playRecording(recording)
        }

        /** Sets the stopped recording as ringtone. */
        override fun setAsRingtone(recording: Recording) {
            playerFragment?.setAsRingtone(recording)
        }

        /** Opens the trimmer for the stopped recording. */
        override fun trim(recording: Recording) {
            playerFragment?.openTrimmer(recording)
        }

        /** Shows the recordings list. */
        override fun showRecordings() {
            showTab(1)
        }

        /** A recording is about to be continued: playback stops. */
        override fun stopPlayback() {
            playerFragment?.stopPlayer()
        }

        /** Storage access was granted: the recordings list is loaded again. */
        override fun refreshRecordings() {
            // Does nothing if either the fragment or its presenter is null.
            playerFragment?.presenter?.refreshList()
        }
    }

    /**
     * The player tab's empty-state buttons (set on PlayerFragment): record goes to the recorder tab,
     * import opens the file picker of the drawer's import item.
     */
    val playerEvents: PlayerTabListener = object : PlayerTabListener {
        // Selecting a recording in the player tab needs nothing from this activity.
        override fun onRecordingSelected(recording: Recording) {}

        override fun onRecordClicked() = showTab(0)

        override fun onImportClicked() = (presenter as AudioRecActivityPresenter).openImportPicker()
    }

    override fun onAudioRecError(ex: UserFacingException) {
        // No dialog is built for an activity that is already finishing.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(ex.userMessage)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    override fun onDestroy() {
        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        broadcastManager.unregisterReceiver(errorReceiver)
        broadcastManager.unregisterReceiver(dialogReceiver)
        // The listener is dropped after unregistering, so the receiver keeps no reference to this
        // activity.
        errorReceiver.removeListener()
        super.onDestroy()
    }

    /**
     * Shows the dialogs that other screens ask for by broadcast (the recorder options' gain).
     */
    private inner class DialogReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0, which never matches; after state is saved the request is
            // dropped, since showing a DialogFragment then throws IllegalStateException.
            if (intent.getIntExtra("dialog_type", 0) == DIALOG_GAIN && !supportFragmentManager.isStateSaved) {
                GainDialogFragment.create().show(supportFragmentManager, "gain_dialog")
            }
        }
    }

    companion object {
        /**
         * Compared with the incoming intent's action in handleIntent.
         */
        const val WIDGET_STOP_ACTION = "call_from_widget_to_stop_recording_and_show_rename_dialog"
        /**
         * Value the dialog_type extra must carry to show the gain dialog.
         */
        private const val DIALOG_GAIN = 1236
    }
}
