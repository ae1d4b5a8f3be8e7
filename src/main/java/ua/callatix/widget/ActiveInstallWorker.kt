/*
 * Schedules the heartbeat through WorkManager. schedule enqueues a 24-hour periodic job that first
 * runs after a day, plus a one-time launch job. Both need a network connection and both use KEEP,
 * so calling it again leaves existing work in place.
 */
package ua.callatix.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class ActiveInstallWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        ActiveInstallRepository(applicationContext).report()
        // The result of report is ignored and the worker always succeeds, so WorkManager never
        // retries. Only the repository's day window limits repeats.
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            WorkManager.getInstance(context).apply {
                enqueueUniquePeriodicWork(
                    "callatix-active-daily",
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<ActiveInstallWorker>(24, TimeUnit.HOURS)
                        .setInitialDelay(24, TimeUnit.HOURS).setConstraints(network).build()
                )
                // KEEP drops this request while a launch job with the same name is still pending
                // or running.
                enqueueUniqueWork(
                    "callatix-active-launch",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<ActiveInstallWorker>().setConstraints(network).build()
                )
            }
        }
    }
}
