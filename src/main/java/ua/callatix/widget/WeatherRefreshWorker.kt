/*
 * Runs a background weather refresh for the bound address through WorkManager, keyed to the
 * binding's generation token. request enqueues one network-constrained job per generation, and
 * requestIfStale calls it only when the cached snapshot is stale or mismatched and no attempt for
 * that generation was recorded in the last fifteen minutes. The worker writes that attempt time to
 * the shared "callatix_runtime" preferences before fetching. Throughout the run, a closure
 * re-checks the stop flag, generation and binding, so a job whose binding changed ends quietly as
 * success.
 */
package ua.callatix.widget

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WeatherRefreshWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    internal var weather = WeatherRepository(context)

    /**
     * Preference writes and network calls run on the IO dispatcher, off the worker's default
     * context.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { refreshAddress() }

    private fun refreshAddress(): Result {
        val appContext = applicationContext
        val repository = OutageRepository(appContext)
        // A missing generation or binding returns success rather than failure, so WorkManager
        // schedules no retry for a job with nothing to do.
        val generation = inputData.getString("binding_generation")
            ?: return Result.success()
        val binding = repository.binding() ?: return Result.success()
        // Work is still wanted only while not stopped and the binding it was queued for is unchanged.
        val current = {
            !isStopped &&
                repository.generationToken() == generation &&
                repository.binding() == binding
        }
        if (!current()) return Result.success()

        // The attempt is recorded before any network call, so requestIfStale suppresses further
        // requests for this generation even while this fetch is still running or after it fails.
        appContext.getSharedPreferences("callatix_runtime", 0)
            .edit()
            .putLong("weather_attempt", System.currentTimeMillis())
            .putString("weather_attempt_generation", generation)
            .apply()

        val location = weather.ensureAddressLocation(binding, current)
        // refresh runs only if the location was resolved, because && short-circuits.
        val fresh = location && weather.refresh(current)
        // The UI is notified on every path past this point, whether or not the refresh succeeded.
        RefreshWorker.notifyUi(appContext)
        if (current() && !fresh) {
            // runAttemptCount starts at 0, so runs 0 and 1 retry with exponential backoff from 30
            // seconds, and the third run fails; a stale binding never retries.
            return if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "callatix-weather"

        fun requestIfStale(context: Context) {
            val repository = OutageRepository(context)
            val binding = repository.binding() ?: return
            val generation = repository.generationToken() ?: return
            val weather = WeatherRepository(context)
            val snapshot = weather.snapshot()
            val now = Instant.now()
            // The cache is reused only when it is at the address, fresh, and its location matches
            // the bound city.
            if (weather.isAtAddress() && snapshot?.isFresh(now) == true &&
                AddressWeather.matches(binding.city, snapshot.location)
            ) return
            val prefs = context.getSharedPreferences("callatix_runtime", 0)
            val lastAttemptTime =
                if (prefs.getString("weather_attempt_generation", null) == generation) {
                    prefs.getLong("weather_attempt", 0L)
                } else 0L
            val elapsed = now.toEpochMilli() - lastAttemptTime
            // For an attempt at 10:00:00, a call at 10:10 gives elapsed 600000 and returns, while
            // one at 10:16 requests. A negative elapsed, from a clock set back, also requests.
            if (elapsed in 0 until 900_001L) return
            request(context)
        }

        fun request(context: Context) {
            val repository = OutageRepository(context)
            repository.binding() ?: return
            val generation = repository.generationToken() ?: return
            val request = OneTimeWorkRequestBuilder<WeatherRefreshWorker>()
                .setInputData(workDataOf("binding_generation" to generation))
                .addTag(TAG)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // Under KEEP, a job already queued or running under this generation's name wins and
            // the new request is dropped, while a new generation gets a separate name.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$TAG-$generation",
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            // This removes jobs for every generation, since they all share one tag.
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        }
    }
}
