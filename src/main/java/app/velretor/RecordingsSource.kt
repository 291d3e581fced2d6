/*
 * Keeps the header card state and builds the adapter's header list from it on every read.
 * setupAdapter() derives the first state from preferences and the active cloud provider, and each
 * later call changes one field and invokes onChanged. The adapter installs onChanged in its init,
 * so calls made before that only update state.
 */
package app.velretor

import android.content.Context
import android.os.Build
import app.cloud.CloudProvidersApi
import preferences.AppPreferences
import recordinglist.PermissionManager

/**
 * Decides which cards head the recordings list: the import-old-recordings card (Android 10+, while
 * an old folder is known and the card was not dismissed) and the backup card (while no cloud
 * provider is connected and the card was not dismissed).
 */
class RecordingsSource(private val context: Context, private val permissionManager: PermissionManager) : ExtraCardController {
    /** Set by the adapter; called after every card change. */
    internal var onChanged: (() -> Unit)? = null
    private var importCard: VelreTorMetadata? = null
    private var backupCardShown = false
    private var cloudConnected = false
    private val backupCard = PlaceholderRecording()

    /**
     * A fresh list on each read; for example, with an import card set and a cloud connected it
     * holds only the import card.
     */
    val headers: List<SelectableItem>
        get() = listOfNotNull(importCard, if (backupCardShown && !cloudConnected) backupCard else null)

    fun setupAdapter() {
        val preferences = AppPreferences.getInstance(context)
        // Build.VERSION_CODES.Q is API 29; a missing old-folder string or the hide flag leaves no
        // import card.
        importCard = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !preferences.getBoolean("AudioRec_hideImportRecsCard", false) &&
            preferences.getString("AudioRec_oldRecordingsFolder", null) != null) VelreTorMetadata() else null
        backupCardShown = !preferences.getBoolean("AudioRec_hideBackupCard", false) &&
            CloudProvidersApi.getActiveProvider(context) == null
        onChanged?.invoke()
    }

    override fun showCard() {
        importCard = VelreTorMetadata(isDownloading = false)
        onChanged?.invoke()
    }

    override fun hideCard() {
        importCard = null
        onChanged?.invoke()
    }

    override fun updateProgress(progress: Int, movingFile: String?) {
        // Each progress report replaces the header with a new object marked as downloading.
        importCard = VelreTorMetadata(progress, movingFile, true)
        onChanged?.invoke()
    }

    override fun shouldShowCard(): Boolean = permissionManager.getRecordings().isEmpty()

    fun hideBackupCard() {
        backupCardShown = false
        onChanged?.invoke()
    }

    fun onCloudDisconnected() {
        cloudConnected = false
        onChanged?.invoke()
    }

    fun onCloudConnected() {
        // Hides the backup card without clearing backupCardShown, so onCloudDisconnected can bring
        // it back.
        cloudConnected = true
        onChanged?.invoke()
    }
}
