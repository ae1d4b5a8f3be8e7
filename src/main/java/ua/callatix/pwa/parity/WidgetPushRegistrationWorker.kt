/*
 * Runs WidgetBackgroundPush.reconcile as WorkManager work. Any exception brings a retry while
 * runAttemptCount is below 3, so the work runs at most four times before it fails.
 */
package ua.callatix.pwa.parity

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class WidgetPushRegistrationWorker(
  c: Context,
  parameters: WorkerParameters,
) : Worker(c, parameters) {
  override fun doWork(): Result = try {
    WidgetBackgroundPush.reconcile(applicationContext)
    Result.success()
  } catch (e: Exception) {
    if (runAttemptCount < 3) Result.retry() else Result.failure()
  }
}
