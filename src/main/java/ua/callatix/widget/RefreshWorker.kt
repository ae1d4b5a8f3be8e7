/*
 * Runs the widget's background refresh under WorkManager. Outage data (followed by a
 * queue-registry lookup) and the official schedule are fetched in parallel, and RefreshPolicy
 * turns the two results into success, retry or failure. The companion queues periodic, one-off and
 * staleness-triggered runs and cancels them. It also pushes updates to the inbox, notifications,
 * widgets and listeners. The "running" timestamp in "callatix_runtime" is shared state: doWork
 * sets and clears it, and running() reads it to stop requestIfStale from queuing more work during
 * a run.
 */
package ua.callatix.widget

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.time.Duration
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import ua.callatix.widget.core.RefreshCompletion
import ua.callatix.widget.core.RefreshPolicy

class RefreshWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        // Periodic runs carry refresh_weather=true and always request weather; other runs request
        // it only if stale.
        if (inputData.getBoolean("refresh_weather", false)) WeatherRefreshWorker.request(applicationContext)
        else WeatherRefreshWorker.requestIfStale(applicationContext)
        // Serialises overlapping periodic and manual runs in this process.
        synchronized(lock) {
        val repository = OutageRepository(applicationContext)

        // Returns before the running marker is set, so an unbound run leaves no runtime state.
        if (repository.binding() == null) return Result.success()
        val runtime = applicationContext.getSharedPreferences("callatix_runtime", Context.MODE_PRIVATE)
        runtime.edit().putLong("running", System.currentTimeMillis()).apply()
        notifyUi(applicationContext)
        // One thread per parallel task below.
        val executor = Executors.newFixedThreadPool(2)
        return try {
            val address = executor.submit(Callable {
                runtime.edit().putLong("address_attempt", System.currentTimeMillis()).apply()
                val result = repository.refresh()
                // Uses the binding read after the outage refresh. The registry result is ignored,
                // so a registry failure never affects addressReady.
                repository.binding()?.dictionary?.let { QueueRegistryRepository(applicationContext).refresh(it) }
                notifyUi(applicationContext)
                result in setOf(RefreshResult.SUCCESS, RefreshResult.UNBOUND, RefreshResult.SUPERSEDED)
            })
            val feed = executor.submit(Callable {
                runtime.edit().putLong("feed_attempt", System.currentTimeMillis()).apply()
                val refreshed = OfficialScheduleRepository(applicationContext).refresh()
                notifyUi(applicationContext)
                refreshed
            })
            // A timeout, exception or interruption counts as not ready. The feed keeps running
            // during the first wait, so the whole wait stays near 150 s when both finish.
            val addressReady = runCatching { address.get(150, TimeUnit.SECONDS) }.getOrDefault(false)
            val feedReady = runCatching { feed.get(150, TimeUnit.SECONDS) }.getOrDefault(false)
            when (RefreshPolicy.completion(addressReady, feedReady, runAttemptCount)) {
                RefreshCompletion.SUCCESS -> Result.success()
                RefreshCompletion.RETRY -> Result.retry()
                RefreshCompletion.FAILURE -> Result.failure()
            }
        } catch (error: Exception) {
            // Covers exceptions outside the futures: it retries on run attempts 0 and 1 and fails
            // from the third.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        } finally {
            // Interrupts any task still running after a timed-out wait.
            executor.shutdownNow()
            runtime.edit().remove("running").apply()
            notifyUi(applicationContext)
        }
        }
    }

    companion object {
        private val lock = Any()
        const val UPDATED = "ua.callatix.widget.UPDATED"

        /**
         * False when there is no active network, since the capabilities are then null.
         */
        fun online(context: Context): Boolean {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
        fun running(context: Context): Boolean {
            val started = context.getSharedPreferences("callatix_runtime", Context.MODE_PRIVATE).getLong("running", 0)
            // A marker older than ten minutes, or one in the future, is ignored, so a run that
            // never cleared it cannot block requests for good.
            return started > 0 && System.currentTimeMillis() - started in 0..600_000
        }

        fun schedule(context: Context) {
            if (OutageRepository(context).binding() == null) return
            // The same value is used for the period and the initial delay, so the first periodic
            // run waits a full interval.
            val minutes = OutageRepository(context).intervalMinutes().toLong()
            val work = PeriodicWorkRequestBuilder<RefreshWorker>(minutes, TimeUnit.MINUTES)
                .setInputData(workDataOf("refresh_weather" to true))
                .setInitialDelay(minutes, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE keeps an already-enqueued periodic job and applies the new spec to it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "callatix-periodic",
                    ExistingPeriodicWorkPolicy.UPDATE,
                    work,
                )
        }

        fun requestIfStale(context: Context) {
            WeatherRefreshWorker.requestIfStale(context)
            if (OutageRepository(context).binding() == null || running(context)) return
            val runtime = context.getSharedPreferences("callatix_runtime", Context.MODE_PRIVATE)
            val now = Instant.now()
            val requested = runtime.getLong("foreground_request", 0)
            // Throttles to one request per 15 minutes; a stamp at 10:00 checked at 10:10 gives
            // 600_000 and returns.
            if (now.toEpochMilli() - requested in 0..900_000) return
            val address = OutageRepository(context).snapshot()
            val official = OfficialScheduleRepository(context).snapshot().checkedAt
            // Work is requested unless the address data is complete and fresh and the official
            // schedule was checked within the last hour; a missing check time counts as stale.
            val fresh =
                address.isCompleteAndFresh(now) &&
                    (official != null) &&
                    Duration.between(official, now) <= Duration.ofHours(1)
            if (!fresh) {
                // Stamped only when work is actually requested.
                runtime.edit().putLong("foreground_request", now.toEpochMilli()).apply()
                request(context)
            }
        }

        fun request(context: Context) {
            if (OutageRepository(context).binding() == null) return
            WeatherRefreshWorker.request(context)
            // KEEP ignores this request while a manual run is still pending or running. Retries
            // back off exponentially from 30 s.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "callatix-manual",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<RefreshWorker>()
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
            // Redraws widgets at once, before the queued work runs.
            WidgetRenderer.updateAll(context)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("callatix-periodic")
            WorkManager.getInstance(context).cancelUniqueWork("callatix-manual")
            // Weather work is cancelled too, matching request, which always queues it.
            WeatherRefreshWorker.cancel(context)
        }

        fun notifyUi(context: Context) {
            // Inbox recording and notification rebuild are isolated, so their failures cannot stop
            // the widget redraw or the broadcast. The broadcast goes only to this app's package.
            runCatching {
                val snapshot = OutageRepository(context).boundSnapshot()
                if (snapshot != null) InboxRepository(context).record(snapshot)
            }
            runCatching { ScheduleNotifications.rebuild(context) }
            WidgetRenderer.updateAll(context)
            context.sendBroadcast(Intent(UPDATED).setPackage(context.packageName))
        }
    }
}
