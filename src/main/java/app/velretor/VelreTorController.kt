/*
 * Schedules MoveRecordingsWorker runs and, on each WorkInfo update, dispatches by state to the
 * private on-import handlers. checkAndImport and onRequestPermissionsResult both read the old
 * folder from preferences and call moveRecordings. moveRecordings builds the input Data and passes
 * it to enqueueImport. enqueueImport starts observing, stores the id and reason that saveState
 * writes out, then enqueues. For ImportPreviousRecordings jobs only, the hide-card preference is
 * set to true on enqueue and back to false on cancel or failure.
 */
package app.velretor

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.audio.files.AppNotifications
import app.ui.helpers.AppUtils
import audiorec.com.gui.playback.ui.fragment.PlayerFragment
import audiorec.com.gui.recordings.MoveRecordingsWorker
import com.audioRec.R
import com.google.android.material.snackbar.Snackbar
import java.util.UUID
import preferences.AppPreferences
import recordpath.ScopedPathProvider

/**
 * Runs MoveRecordingsWorker with FromFolder/ToFolder/DeleteOriginalFile input and mirrors its
 * WorkManager state onto the import card and an AppNotifications progress notification. The job id and reason
 * survive recreation through saveState and restoreState.
 */
class VelreTorController(
    private val context: Context,
    private val playerFragmentPresenter: PlayerPresenter,
    private val extraCardController: ExtraCardController
) {
    /**
     * Only the latest enqueued or restored job is tracked. A second enqueueImport replaces it for
     * saveState, while the first job's observer stays attached to the fragment.
     */
    private var importJobId: UUID? = null
    private var importReason: ImportReason? = null

    @Suppress("PrivatePropertyName")
    companion object {
        /**
         * Request code that requestStoragePermission passes to AppUtils.requestPermissions.
         */
        const val RC_STORAGE_PERMISSION = 80
        private const val KEY_IMPORT_RECS_JOB_ID = "import_recs_job_id"
        private const val KEY_IMPORT_RECS_REASON = "import_recs_reason"
        private const val TAG = "ImportPrevRecsCtroller"

        @JvmStatic
        fun retryPermissionRequest(fragment: PlayerFragment) {
            requestStoragePermission(fragment)
        }

        private fun onWorkInfoChanged(
            controller: VelreTorController,
            source: ImportReason,
            workInfo: WorkInfo?
        ) {
            // A null WorkInfo, as LiveData gives for an id WorkManager does not know, is ignored.
            if (workInfo == null) {
                return
            }

            Log.d("Move recs", "Work status: " + workInfo.state + " ")

            // ENQUEUED and BLOCKED share one handler. Only FAILED and CANCELLED use the job's
            // reason, which is fixed when observation starts.
            when (workInfo.state) {
                WorkInfo.State.ENQUEUED -> controller.onImportQueued()
                WorkInfo.State.BLOCKED -> controller.onImportQueued()
                WorkInfo.State.RUNNING -> controller.onImportProgress(workInfo.progress)
                WorkInfo.State.SUCCEEDED -> controller.onImportSucceeded()
                WorkInfo.State.FAILED -> controller.onImportFailed(workInfo.outputData, source)
                WorkInfo.State.CANCELLED -> controller.onImportCancelled(source)
            }
        }

        private fun openSettingsClick(controller: VelreTorController, view1: View) {
            val activity = controller.playerFragmentPresenter.fragment.activity!!
            AppUtils.openAppSettings(activity)
        }

        private fun requestStoragePermission(fragment: PlayerFragment) {
            AppUtils.requestPermissions(
                fragment,
                RC_STORAGE_PERMISSION,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        /**
         * The second argument matches the one passed to cancelNotification on success, failure and
         * cancel, so those calls clear what this one posts.
         */
        private fun showProgressNotification(controller: VelreTorController, progress: Int) {
            val bundle = Bundle()
            // The progress value goes to AppNotifications under the same Progress key that
            // onImportProgress reads from the worker's Data.
            bundle.putInt("Progress", progress)
            AppNotifications.showProgressNotification(
                5,
                4,
                controller.context,
                bundle
            )
        }
    }

    private fun observeWork(uuid: UUID, source: ImportReason) {
        val fragment: PlayerFragment = playerFragmentPresenter.fragment

        // Observation is tied to the fragment's lifecycle. Because LiveData delivers the latest
        // value to a new observer, restoreState also receives a state change that happened while
        // the screen was gone.
        WorkManager.getInstance(context).getWorkInfoByIdLiveData(uuid)
            .observe(fragment) { workInfo: WorkInfo? ->
                onWorkInfoChanged(
                    this,
                    source,
                    workInfo
                )
            }
    }

    private fun onImportCancelled(source: ImportReason) {
        // This reverses the flag set in enqueueImport, so the card can offer the import again.
        if (source == ImportReason.ImportPreviousRecordings) {
            AppPreferences.getInstance().putBoolean(
                "AudioRec_hideImportRecsCard",
                false
            )
            extraCardController.showCard()
        }

        AppNotifications.cancelNotification(context, 4)
    }

    private fun onImportFailed(data: Data, source: ImportReason) {
        // FailureReason is optional. Without a String under that key, only the reason-based block
        // below runs.
        if (data.hasKeyWithValueOfType("FailureReason", String::class.java)) {
            val failureReason = data.getString("FailureReason") ?: ""

            Log.e(TAG, failureReason)

            // An empty source folder hides the card and reports the problem in a snackbar.
            if (failureReason == "EmptyFolder") {
                extraCardController.hideCard()
                val fragment = playerFragmentPresenter.fragment
                val view = fragment.view!!
                Snackbar.make(
                    view,
                    R.string.import_previous_recs_empty_folder,
                    Snackbar.LENGTH_LONG
                )
                    .show()
            }
        }

        // For ImportPreviousRecordings this runs after the EmptyFolder branch, so the card is
        // shown again right after being hidden.
        if (source == ImportReason.ImportPreviousRecordings) {
            AppPreferences.getInstance().putBoolean(
                "AudioRec_hideImportRecsCard",
                false
            )
            extraCardController.showCard()
        }

        AppNotifications.cancelNotification(context, 4)
    }

    private fun onImportProgress(data: Data) {
        // Progress updates without an Int under Progress are dropped. Once that type check passes,
        // the -1 default is not used.
        if (data.hasKeyWithValueOfType("Progress", Int::class.javaObjectType)) {
            val progress = data.getInt("Progress", -1)
            // MovingFile may be null and is passed on to the card unchanged.
            val movingFile = data.getString("MovingFile")
            showProgressNotification(this, progress)
            extraCardController.updateProgress(progress, movingFile)
        }
    }

    @SuppressLint("NewApi")
    private fun onImportSucceeded() {
        extraCardController.hideCard()
        AppNotifications.cancelNotification(context, 4)
    }

    private fun onImportQueued() {

    }

    fun enqueueImport(
        movingRecordingsData: Data,
        importReason: ImportReason
    ) {
        // The flag is written before scheduling and persists in preferences while the job is
        // pending.
        if (importReason == ImportReason.ImportPreviousRecordings) {
            AppPreferences.getInstance().putBoolean(
                "AudioRec_hideImportRecsCard",
                true
            )
        }

        // WorkManager holds the job until device storage is not low.
        val constraints = Constraints.Builder()
            .setRequiresStorageNotLow(true)
            .build()

        val request = OneTimeWorkRequest.Builder(MoveRecordingsWorker::class.java)
            .setInputData(movingRecordingsData)
            .setConstraints(constraints)
            .build()

        // The id comes from the built request, so observation can start before the job is
        // enqueued.
        val requestUUID = request.id
        observeWork(requestUUID, importReason)

        importJobId = requestUUID
        this.importReason = importReason

        Log.d("Move recs", "Scheduliing job ")
        WorkManager.getInstance(context).enqueue(request)
    }

    fun moveRecordings(
        from: String,
        to: String,
        deleteOriginal: Boolean,
        importReason: ImportReason
    ) {
        val dataPairs = arrayOf<Pair<String, Any?>>(
            "FromFolder" to from,
            "ToFolder" to to,
            "DeleteOriginalFile" to deleteOriginal
        )

        val movingRecordingsData = Data.Builder()

        // Data.Builder.put accepts only the types Data supports. The String and Boolean values
        // here qualify.
        for ((key, value) in dataPairs)
            movingRecordingsData.put(key, value)

        enqueueImport(movingRecordingsData.build(), importReason)
    }

    /**
     * Persists the dismissal. enqueueImport for ImportPreviousRecordings writes the same flag, and
     * cancel or failure set it back to false.
     */
    fun dismissImportCard() {
        val preferences = AppPreferences.getInstance()
        preferences.putBoolean(
            "AudioRec_hideImportRecsCard",
            true
        )
        extraCardController.hideCard()
    }

    fun checkAndImport(fragment: PlayerFragment) {
        // With permission, the import runs only when an old folder is stored. Recordings go into
        // the scoped recording directory with their originals kept (deleteOriginal false).
        if (AppUtils.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val preferences = AppPreferences.getInstance(context)
            val from = preferences.getString("AudioRec_oldRecordingsFolder", null)
            val to = ScopedPathProvider().getRecordingDir(context).absolutePath

            if (from != null) {
                moveRecordings(from, to, false, ImportReason.ImportPreviousRecordings)
            }
        } else {
            val activity: FragmentActivity = playerFragmentPresenter.fragment.activity!!
            // shouldShowRequestPermissionRationale is true after an earlier plain denial, and
            // false both before any request and after a permanent denial. The false case gets the
            // settings snackbar.
            val requiresRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            if (requiresRationale) {
                val view = playerFragmentPresenter.fragment.view!!
                val message = R.string.import_previous_recordings_perm_rationale

                // The callback re-requests the permission when this snackbar is dismissed.
                Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .addCallback(ImportPermissionSnackbarCallback(fragment))
                    .show()
            } else {
                val view = playerFragmentPresenter.fragment.view!!
                val message = R.string.import_previous_recordings_denied

                Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.open_action) { view1 ->
                        VelreTorController.openSettingsClick(this, view1)
                    }
                    .setActionTextColor(
                        ContextCompat.getColor(
                            playerFragmentPresenter.fragment.activity!!,
                            R.color.snackBarActionColor
                        )
                    )
                    .show()
            }
        }
    }

    /**
     * An empty grantResults array (an interrupted request) counts as refused. The import only
     * starts on API 29 and above.
     */
    fun onRequestPermissionsResult(grantResults: IntArray) {
        var granted = grantResults.isNotEmpty()

        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false
                break
            }
        }

        if (granted && Build.VERSION.SDK_INT >= 29) {
            val preferences = AppPreferences.getInstance(context)
            // This is the same folder lookup and move as the granted path of checkAndImport.
            val from = preferences.getString("AudioRec_oldRecordingsFolder", null)
            val to = ScopedPathProvider().getRecordingDir(context).absolutePath

            if (from != null) {
                moveRecordings(from, to, false, ImportReason.ImportPreviousRecordings)
            }
        }
    }

    /**
     * The reason is read first so that the re-observed job keeps its source. A job id saved
     * without a reason falls back to VelreTor, which skips the card and preference
     * handling on cancel or failure.
     */
    fun restoreState(bundle: Bundle?) {
        // A null bundle or a missing key yields null, which keeps any importReason already set on
        // this instance.
        val importReason = bundle?.getSerializable(KEY_IMPORT_RECS_REASON) as ImportReason?

        if (importReason != null)
            this.importReason = importReason

        val jobId = (bundle?.getSerializable(KEY_IMPORT_RECS_JOB_ID) as? UUID)

        if (jobId != null) {
            importJobId = jobId
            observeWork(jobId, this.importReason ?: ImportReason.VelreTor)
        }
    }

    fun saveState(outState: Bundle) {
        // Local copies let the mutable properties smart-cast to non-null.
        val jobId = importJobId
        if (jobId != null)
            outState.putSerializable(KEY_IMPORT_RECS_JOB_ID, jobId)

        val importReason = importReason
        if (importReason != null)
            outState.putSerializable(KEY_IMPORT_RECS_REASON, importReason)
    }

    /**
     * Enum values are Serializable, which lets saveState put them in the Bundle.
     */
    enum class ImportReason {
        ImportPreviousRecordings, VelreTor
    }

    class ImportPermissionSnackbarCallback constructor(
        private val fragment: PlayerFragment
    ) : Snackbar.Callback() {
        /**
         * Runs for every dismissal event, whether swipe, timeout or replacement, so the permission
         * prompt always follows the rationale snackbar.
         */
        override fun onDismissed(snackbar: Snackbar?, event: Int) {
            retryPermissionRequest(fragment)
        }

    }

}
