/*
 * Checks for new app releases on a daily schedule and posts at most one notification per release.
 * schedule cancels any pending immediate check, enqueues or updates the periodic job, then calls
 * announce. Each worker run refreshes the repository, calls announce, and broadcasts UPDATED to
 * this package only. announce cancels, skips or posts based on the repository, and marks a release
 * only after it was posted.
 */
package ua.callatix.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUpdateWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
    /**
     * Mutable, so another repository can be assigned before doWork reads it. Refresh and announce
     * both use this same instance.
     */
    internal var updates = AppUpdateRepository(applicationContext)

    /**
     * If refresh throws, the exception escapes, so the run fails and neither the announcement nor
     * the broadcast happens.
     */
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        updates.refresh(); announce(applicationContext, updates)
        applicationContext.sendBroadcast(Intent(UPDATED).setPackage(applicationContext.packageName))
        Result.success()
    }

    companion object {
        const val UPDATED = "ua.callatix.widget.APP_UPDATE_CHECKED"
        private const val CHANNEL = "app_updates"; private const val ID = 140_000_001

        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workManager = WorkManager.getInstance(context)
            // Cancel any immediate check, then (re)schedule the daily one.
            workManager.cancelUniqueWork("callatix-app-version-now")
            // UPDATE keeps an existing periodic job under this name and applies the new request to
            // it. The job runs only while a network is connected.
            workManager.enqueueUniquePeriodicWork(
                "callatix-app-versions", ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequest.Builder(AppUpdateWorker::class.java, 24L, TimeUnit.HOURS).setConstraints(constraints).build()
            )
            // Announces without calling refresh first.
            announce(context, AppUpdateRepository(context))
        }

        /**
         * Synchronized on the companion, so the worker and schedule cannot both see
         * needsNotification as true and post twice before markNotified runs.
         */
        @Synchronized
        internal fun announce(context: Context, repo: AppUpdateRepository) {
            val manager = context.getSystemService(NotificationManager::class.java); val release = repo.available()
            // If there is no release or updates are disabled, any notification already shown is
            // removed.
            if (release == null || !repo.enabled()) { manager.cancel(ID); return }
            if (!repo.needsNotification()) return
            // Without permission the release stays unmarked, so it is still announced once notifications are allowed.
            if (!ScheduleNotifications.notificationPermission(context) || !manager.areNotificationsEnabled()) return
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Нові версії застосунку", NotificationManager.IMPORTANCE_DEFAULT))
            // If the user turned the channel off, the release is skipped and stays unmarked.
            if (manager.getNotificationChannel(CHANNEL).importance == NotificationManager.IMPORTANCE_NONE) return
            val pending = PendingIntent.getActivity(context, ID, Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/callatix/")), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_callatix).setContentTitle("Вийшла нова версія ${release.name}")
                .setContentText("Натисніть, щоб відкрити сторінку завантаження").setContentIntent(pending)
                .setAutoCancel(true).setOnlyAlertOnce(true).build()
            // The release is marked only after notify succeeds; a SecurityException leaves it
            // unmarked for a later call.
            try { manager.notify(ID, notification); repo.markNotified(release) } catch (_: SecurityException) {}
        }
    }
}
