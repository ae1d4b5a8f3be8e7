/*
 * A background worker that asks WidgetRefresh for a refresh and always returns success, so the
 * scheduler never retries it.
 */
package ua.callatix.pwa.parity

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

class WidgetSafetyRefresh(c: Context, parameters: WorkerParameters) : Worker(c, parameters) {
    override fun doWork(): Result {
        WidgetRefresh.request(applicationContext)
        return Result.success()
    }
}
