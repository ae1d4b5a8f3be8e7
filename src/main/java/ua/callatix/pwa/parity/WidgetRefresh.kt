/*
 * Runs a background worker that asks the server's android-widget endpoint for fresh widget data
 * using a stored ticket, saves the reply, and redraws home-screen widgets. Callers record demand
 * through request, which writes WidgetSyncLedger and enqueues one unique job. doWork reads that
 * ledger, runs refresh, and marks each demand complete, all under one process-wide lock.
 * requestIfDue and refresh share the "refreshRequestedAt" stamp in "widget_refresh_status", which
 * WidgetRefreshPolicy uses to space out requests. schedule keeps a periodic job only while a
 * widget is installed.
 */
package ua.callatix.pwa.parity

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
import androidx.work.workDataOf

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

class WidgetRefresh(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    /**
     * The lock lives in the companion, so runs in one process never overlap. Each pass reads the
     * ledger again, which means a demand recorded during a fetch is served in the next pass. After
     * three passes the worker returns success even if demand remains.
     */
    override fun doWork(): Result = synchronized(flight) {
        repeat(3) {
            val demand = WidgetSyncLedger.read(applicationContext)
            if (!demand.pending) return Result.success()
            val result = refresh(demand.access)
            // A retry or failure returns before complete, so the demand stays pending in the
            // ledger.
            if (result != Result.success()) return result
            WidgetSyncLedger.complete(applicationContext, demand)
        }
        return Result.success()
    }

    private fun refresh(forceAccess: Boolean): Result {
        val context = applicationContext
        // Makes no network call when nothing could use the reply. This is the same guard that
        // request applies before it enqueues.
        if (!forceAccess && !HomeWidgets.installed(context) && LegacyAddresses.payload(context) == null &&
            !WidgetCache.needsScopeProof(context) && !WidgetLogout.needsFrame(context)
        ) {
            return Result.success()
        }
        // This stamp counts toward the minimum gap that requestIfDue enforces.
        context.getSharedPreferences("widget_refresh_status", Context.MODE_PRIVATE).edit()
            .putLong("refreshRequestedAt", System.currentTimeMillis()).apply()
        // Errors from these side tasks are swallowed, so they cannot stop the fetch.
        runCatching { LegacyAddresses.refresh(context) }
        runCatching { WidgetBackgroundPush.reconcile(context) }
        // With no ticket there is nothing to send, so widgets are only redrawn from stored data.
        val ticket = WidgetCache.ticket(context) ?: run {
            HomeWidgets.update(context)
            return Result.success()
        }
        // Resolving an absolute path keeps the scheme and host of start_url and replaces its path.
        val url = URL(context.getString(R.string.start_url)).toURI()
            .resolve("/api/v1/android-widget").toURL()
        val connection = url.openConnection() as HttpsURLConnection
        return try {
            // Redirects are not followed, so a 3xx response reaches the else branch and fails with
            // its code.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Callatix-Widget-Sensor-Power", "1")
            connection.setRequestProperty("Authorization", "Bearer ${ticket.lease}")
            // With a null active value the body is
            // {"schemaVersion":1,"active":null,"reason":"visible"}.
            val body = JSONObject()
                .put("schemaVersion", 1)
                .put("active", ticket.active ?: JSONObject.NULL)
                .put("reason", "visible")
                .toString()
                .toByteArray(Charsets.UTF_8)
            // The body is sent with a Content-Length equal to its byte count rather than chunked.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val response = connection.inputStream.use { it.readLimited() }
                    WidgetCache.save(context, ticket, JSONObject(response))
                    Result.success()
                }
                // A rejected ticket is cleared and reported as success, so WorkManager does not
                // repeat the call with the same lease.
                401 -> {
                    WidgetCache.clear(context, ticket)
                    Result.success()
                }
                429 -> retryLater()
                in 500..599 -> retryLater()
                else -> Result.failure(workDataOf("http" to connection.responseCode))
            }
        } catch (e: IOException) {
            // Covers timeouts, connection errors and a reply over the size limit.
            retryLater()
        } catch (e: JSONException) {
            // A malformed reply is treated as permanent and is not retried.
            Result.failure()
        } catch (e: IllegalArgumentException) {
            Result.failure()
        } finally {
            // This runs on every outcome, including early returns from the when, so widgets redraw
            // after each attempt.
            connection.disconnect()
            HomeWidgets.update(context)
        }
    }

    /**
     * Reads the stream in 8 KiB chunks and throws IOException as soon as the total would pass 16
     * MiB. The caller treats that as retryable. Bytes are decoded as UTF-8.
     */
    private fun InputStream.readLimited(): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val read = read(chunk)
            if (read == -1) break
            if (buffer.size() + read > 16 * 1024 * 1024) throw IOException("Widget response exceeds limit")
            buffer.write(chunk, 0, read)
        }
        return buffer.toString("UTF-8")
    }

    /**
     * runAttemptCount starts at 0, so runs 0 to 3 retry with backoff. On the fifth run, where the
     * count is 4, a 503 ends as failure.
     */
    private fun retryLater() = if (runAttemptCount < 4) Result.retry() else Result.failure()

    companion object {
        private val flight = Any()
        private val network = Constraints(NetworkType.CONNECTED)
        private const val PERIODIC = "widget-periodic"
        private const val IMMEDIATE = "widget-immediate"

        // With no widget installed, the periodic job is cancelled and push reconciliation is
        // queued instead. Otherwise the UPDATE policy changes an existing periodic job's spec in
        // place rather than starting it over.
        fun schedule(context: Context) {
            val work = WorkManager.getInstance(context)
            if (!HomeWidgets.installed(context)) {
                work.cancelUniqueWork(PERIODIC)
                WidgetBackgroundPush.enqueueReconcile(context)
                return
            }
            val periodic = PeriodicWorkRequestBuilder<WidgetSafetyRefresh>(15, TimeUnit.MINUTES)
                .setConstraints(network)
                .build()
            work.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic)
        }

        fun request(context: Context, forceAccess: Boolean = false) {
            if (!forceAccess && !HomeWidgets.installed(context) && LegacyAddresses.payload(context) == null &&
                !WidgetCache.needsScopeProof(context) && !WidgetLogout.needsFrame(context)
            ) {
                return
            }
            // The ledger is written before enqueueing, so the worker always finds the demand.
            // APPEND_OR_REPLACE chains the new run after pending work, or starts a fresh chain if
            // the previous one failed or was cancelled.
            WidgetSyncLedger.request(context, forceAccess)
            val immediate = OneTimeWorkRequestBuilder<WidgetRefresh>().setConstraints(network).build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                immediate,
            )
        }

        // Serializing callers keeps two of them from both seeing "due" and both enqueueing.
        @Synchronized
        internal fun requestIfDue(context: Context, frame: WidgetCache.Frame, now: Long) {
            if (frame.rows.isEmpty() || !HomeWidgets.installed(context)) return
            val frames = context.getSharedPreferences("android_widgets", Context.MODE_PRIVATE)
            val preferences = context.getSharedPreferences("widget_refresh_status", Context.MODE_PRIVATE)
            val dayDemand = WidgetRefreshPolicy.dayDemand(
                now,
                frames.getLong("frameTime", 0L),
                preferences.getString("requestedDay", null),
            )
            if (dayDemand != null) {
                // commit stores requestedDay synchronously, so a new day triggers only one
                // request.
                preferences.edit().putString("requestedDay", dayDemand).putLong("refreshRequestedAt", now).commit()
                request(context)
                return
            }
            // Takes the earliest expiry across rows. Each row uses its snapshot's freshUntil, or
            // else its earliest day's freshUntil, or else 0. A row with 0 makes validUntil 0,
            // which always counts as expiring once the minimum gap has passed.
            val validUntil = frame.rows.minOfOrNull { row ->
                row.snapshot?.json?.optLong("freshUntil", 0L)
                    ?: row.days.minOfOrNull { it.freshUntil } ?: 0L
            }
            val due = WidgetRefreshPolicy.due(
                now,
                frames.getLong("frameTime", 0L),
                validUntil,
                preferences.getLong("refreshRequestedAt", 0L),
                WidgetBackgroundPush.registered(context),
            )
            if (!due) return
            preferences.edit().putLong("refreshRequestedAt", now).apply()
            request(context)
        }

        // Cancels all three unique work names. It does not touch the ledger or any preferences.
        fun accountDeleted(context: Context) {
            val work = WorkManager.getInstance(context)
            listOf(
                PERIODIC,
                IMMEDIATE,
                "widget-push-registration",
            ).forEach(work::cancelUniqueWork)
        }
    }
}
