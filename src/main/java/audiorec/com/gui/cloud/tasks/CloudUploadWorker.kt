/*
 * Runs pending cloud uploads as a WorkManager job: doWork blocks on an IO coroutine whose parent
 * is a private Job, and onStopped cancels that Job so the running upload sees cancellation.
 */
package audiorec.com.gui.cloud.tasks

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.cloud.CloudException
import app.cloud.CloudProvidersApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CloudUploadWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    private val scope = Job()

    override fun doWork(): Result {
        return runBlocking(scope + Dispatchers.IO) {
            // A CloudException asks WorkManager to retry; any other throwable, including a
            // cancellation raised through onStopped, fails the work.
            return@runBlocking try {
                val provider = CloudProvidersApi.getActiveProvider(applicationContext)
                // With no active provider the work fails.
                provider?.uploadPendingFiles(applicationContext) ?: return@runBlocking Result.failure()
                Result.success()
            } catch (e: CloudException) {
                Result.retry()
            } catch (e: Throwable) {
                Result.failure()
            }
        }
    }

    override fun onStopped() {
        super.onStopped()
        Log.i("CloudUploadWorker", "Uploader stopped!")
        // cancelAndJoin suspends, so it runs in its own coroutine instead of blocking onStopped.
        GlobalScope.launch {
            scope.cancelAndJoin()
        }
    }

    companion object
}
