/*
 * Static entry point over a fixed list of two providers, DropBoxClient then DriveClient. The
 * active provider is the first whose isAvailable returns true; delete, rename, existing-file
 * upload and work scheduling all go through it and do nothing when none is available. Uploads run
 * through WorkManager: enqueueFile records a path in the pending table and schedules a one-time
 * CloudUploadWorker tagged with the provider id, and updateUploadPolicy enqueues or cancels that
 * work as connectivity changes.
 */
package app.cloud

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.cloud.drive.DriveClient
import app.cloud.dropbox.DropBoxClient
import app.recording3.Recording
import app.uploads.ExistingRecordingsUploader
import audiorec.com.gui.cloud.tasks.CloudUploadWorker
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CloudProvidersApi {

    companion object {

        const val DRIVE_CLOUD_PROVIDER_ID = 1

        /**
         * Order decides the active provider: if both report available, DropBoxClient is returned.
         */
        private val providers: List<CloudProvider> = mutableListOf(
            DropBoxClient(), DriveClient()
        )

        private fun disableUploadWork(context: Context) {
            try {
                // Cancels work under both tags "1" and "0", whichever provider is active;
                // scheduleUploadWork tags requests with providerId as a string. An
                // IllegalStateException from WorkManager is only logged.
                WorkManager.getInstance(context).cancelAllWorkByTag("1")
                WorkManager.getInstance(context).cancelAllWorkByTag("0")
            } catch (e: IllegalStateException) {
                Log.e("CloudProvidersApi", e.message, e)
            }
        }

        @JvmStatic
        fun deleteFile(context: Context, file: File?) {
            val provider = getActiveProvider(context)
            provider?.delete(file)
        }

        @JvmStatic
        fun getActiveProvider(context: Context): CloudProvider? {
            return providers.find { it.isAvailable(context) }
        }

        fun getProviderById(id: Int): CloudProvider? {
            return providers.find { it.providerId == id }
        }

        fun getProviders(): List<CloudProvider>{
            return providers
        }

        fun updateUploadPolicy(context: Context, connected: Boolean, onWifi: Boolean) {
            // Wi-Fi-only uploading (the active provider's setting) is assumed when it was never set.
            val uploadOnlyWifi = getActiveProvider(context)?.isUploadOnlyOnWifi() ?: true

            // Work is cancelled when no network is connected, or when Wi-Fi-only is set and the
            // device is off Wi-Fi.
            if (uploadOnlyWifi && connected && !onWifi) {
                disableUploadWork(context)
            }

            // Example: connected on mobile data with Wi-Fi-only true, the first check cancels
            // work, neither branch here matches and the else cancels again; with Wi-Fi-only false,
            // the second branch enqueues.
            if (connected && onWifi) {
                enqueueFile(context)
            } else if (connected && !uploadOnlyWifi) {
                enqueueFile(context)
            } else {
                disableUploadWork(context)
            }
        }

        fun refreshNames(context: Context) {
            providers.forEach { it.loadName(context) }
        }

        fun hasActiveProvider(context: Context): Boolean {
            return getActiveProvider(context) != null
        }

        fun renameFile(
            context: Context,
            file: File?,
            newNameWithExtension: String
        ) {
            val provider = getActiveProvider(context)
            provider?.rename(file, newNameWithExtension)
        }

        fun startUploadingExistingFiles(context: Context, recordings: List<Recording>) {
            val provider = getActiveProvider(context)
            provider?.let {
                // GlobalScope ties the upload to no caller's lifecycle, and this call returns
                // before the upload finishes.
                GlobalScope.launch {
                    ExistingRecordingsUploader(
                        context,
                        it
                    ).upload(recordings)
                }
            }
        }

        fun scheduleUploadWork(context: Context) {
            // Returns without scheduling when no provider is available. The request needs a
            // connected network and retries with an exponential backoff starting at 5 minutes;
            // plain enqueue adds a new request on each call instead of replacing one already
            // queued.
            val provider = getActiveProvider(context) ?: return
            val constraints = Constraints.Builder().setRequiredNetworkType(
                NetworkType.CONNECTED
            ).build()
            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(
                CloudUploadWorker::class.java).setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                5,
                TimeUnit.MINUTES
            ).setConstraints(constraints).addTag(
                provider.providerId.toString()
            ).build()
            WorkManager.getInstance(context).enqueue(request)
        }

        @JvmStatic
        fun enqueueFile(context: Context, file: File? = null) {
            if (file != null) {
                CloudHelpers.enqueuePendingUpload(file)
            }
            // Without a file, the rows already pending are scheduled.
            scheduleUploadWork(context)
        }
    }
}
