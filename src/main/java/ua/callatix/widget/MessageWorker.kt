/*
 * Refreshes remote messages and app release data in the background, then posts notifications,
 * broadcasts that a check ran and reports a WorkManager result. doWork runs both repository
 * refreshes concurrently and collects their outcomes into one list. That list drives two
 * decisions: whether to queue a delayed recovery run and whether this run succeeds, retries or
 * fails. The companion object registers the daily job, the immediate job and recovery jobs, and
 * all of them run this same worker.
 */
package ua.callatix.widget

import android.content.Context
import android.content.Intent

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class MessageWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    /**
     * Both repositories are mutable, and doWork reads whichever instances are set when it runs.
     */
    internal var messages = RemoteMessageRepository(applicationContext)

    internal var releases = AppUpdateRepository(applicationContext)

    /**
     * All the work, including the broadcast and scheduling, runs on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Both refreshes run concurrently; the release result comes first.
        val outcomes = coroutineScope {
            val release = async { releases.refreshResult() }
            val remote = async { messages.refresh() }
            listOf(release.await()) + remote.await()
        }
        // This runs only after both refreshes finish, so the announcements read the repositories'
        // updated state.
        MessageNotifications.announce(applicationContext, messages, releases)
        AppUpdateWorker.announce(applicationContext, releases)
        // setPackage limits delivery of this broadcast to this app's own receivers.
        applicationContext.sendBroadcast(
            Intent("ua.callatix.widget.APP_UPDATE_CHECKED").setPackage(applicationContext.packageName)
        )
        // Recovery is queued whatever result completion returns below.
        scheduleRecovery(applicationContext, outcomes)
        // runAttemptCount starts at 0, so a retry is possible on attempts 0 to 3, and on attempt 4
        // a pending retry falls through to failure.
        completion(outcomes, runAttemptCount)
    }

    companion object {
        internal fun scheduleRecovery(context: Context, outcomes: List<MessageRefresh>) {
            // Takes the earliest time among outcomes that ask for a retry and have a positive
            // time, so times 5000 and 3000 give 3000, and no such outcome means nothing is queued.
            val nextAttempt = outcomes
                .filter { it.retry && it.nextAttempt > 0L }
                .minOfOrNull { it.nextAttempt }
                ?: return
            // A time already in the past still gets a delay of 1000 ms.
            val delay = (nextAttempt - System.currentTimeMillis()).coerceAtLeast(1_000L)
            // The timestamp in the unique name means each distinct time gets its own job, and KEEP
            // ignores a second request for the same time.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "callatix-messages-recovery-$nextAttempt",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<MessageWorker>()
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                    .addTag("callatix-message-recovery")
                    .build(),
            )
        }

        // Retries while any refresh asks for it and fewer than four attempts ran;
        // otherwise fails if any refresh was unsuccessful.
        internal fun completion(outcomes: List<MessageRefresh>, attempt: Int): Result = when {
            // A pending retry takes precedence over failure.
            outcomes.any { it.retry } && attempt < 4 -> Result.retry()
            outcomes.any { !it.successful } -> Result.failure()
            else -> Result.success()
        }

        fun schedule(context: Context) {
            val manager = WorkManager.getInstance(context)
            // Cancel the retired metadata jobs before scheduling the daily run.
            listOf("callatix-app-versions", "callatix-app-version-now").forEach {
                manager.cancelUniqueWork(it)
            }
            // KEEP leaves an existing daily job untouched, so calling schedule again does not
            // restart its 24-hour period.
            manager.enqueueUniquePeriodicWork(
                "callatix-messages-daily",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<MessageWorker>(24, TimeUnit.HOURS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                    .build(),
            )
            // Also queues a run right away instead of waiting for the first daily period.
            request(context)
            // Announcements run at once from current repository state, without waiting for the
            // queued work.
            MessageNotifications.announce(context)
            AppUpdateWorker.announce(context, AppUpdateRepository(context))
        }

        fun request(context: Context) {
            // While a "callatix-messages-now" job is still pending or running, KEEP ignores
            // further requests.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "callatix-messages-now",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<MessageWorker>()
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}
