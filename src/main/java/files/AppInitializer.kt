/*
 * init schedules upload work only when CloudProvidersApi reports an active provider; with none
 * connected it does nothing.
 */
package files

import android.content.Context
import app.cloud.CloudProvidersApi

/** Start-up work: uploads left pending by an earlier run are scheduled again when a cloud is connected. */
object AppInitializer {
    @JvmStatic
    fun init(context: Context) {
        if (CloudProvidersApi.hasActiveProvider(context)) CloudProvidersApi.scheduleUploadWork(context)
    }
}
