/*
 * Keeps this device's push registration with the server in step with whether home widgets are
 * installed and a widget ticket exists. State lives in a private preferences file: an encoded JSON
 * registration record, plus the renewal time, a client code, a token generation counter and the
 * last received revision. tokenChanged and enqueueReconcile schedule a network-gated WorkManager
 * job that runs reconcile. reconcile registers or revokes over HTTPS and saves the result only if
 * the ticket, the need and the token generation are unchanged since it began. receive then accepts
 * matching pushes with newer revisions and asks widgets to refresh.
 */
package ua.callatix.pwa.parity

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object WidgetBackgroundPush {
    private val registrationFlight = Any()

    private fun store(c: Context) = c.getSharedPreferences("widget_background_push_v1", Context.MODE_PRIVATE)
    /**
     * Returns null when nothing is stored or the decoded text is not valid JSON, so a corrupt
     * record counts as no registration.
     */
    private fun registration(c: Context): JSONObject? {
        val raw = store(c).getString("registration", null) ?: return null
        return runCatching { JSONObject(WidgetCache.decode(c, raw)) }.getOrNull()
    }
    /**
     * Lowercase 64-character hex SHA-256 of the lease. The registration stores this hash instead
     * of the lease, so any lease change makes it stop matching.
     */
    private fun scope(ticket: WidgetCache.Ticket) = MessageDigest.getInstance("SHA-256")
        .digest(ticket.lease.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Registration is wanted only while at least one home widget is installed and a ticket exists.
     */
    fun needed(c: Context) = HomeWidgets.installed(c) && WidgetCache.ticket(c) != null
    /**
     * True only if the registration matches the ticket's owner and lease hash, the client code is
     * this build's version code, and the last renewal is 0 to 21,600,000 ms old. A renewal time in
     * the future gives a negative age and fails.
     */
    fun registered(c: Context): Boolean {
        if (!needed(c)) return false
        val ticket = WidgetCache.ticket(c) ?: return false
        val registration = registration(c) ?: return false
        // A registration is considered fresh for six hours after the last renewal.
        return registration.optString("owner") == ticket.owner &&
            registration.optString("lease") == scope(ticket) &&
            store(c).getInt("clientCode", 0) == BuildConfig.VERSION_CODE &&
            System.currentTimeMillis() - store(c).getLong("renewed", 0) in
            0..21_600_000L
    }
    /**
     * Removing "renewed" fails the freshness test, so the next reconcile re-registers. Bumping
     * tokenGeneration lets a reconcile already in flight see the change and drop its result.
     * commit writes synchronously before work is queued.
     */
    @Synchronized
    fun tokenChanged(c: Context) {
        val store = store(c)
        store.edit()
            .remove("renewed")
            .putLong("tokenGeneration", store.getLong("tokenGeneration", 0) + 1)
            .commit()
        enqueueReconcile(c)
    }
    /**
     * APPEND_OR_REPLACE chains the request after any pending one with the same unique name, or
     * replaces a failed or cancelled chain. Reconciles therefore run one after another, and only
     * with a network connection.
     */
    fun enqueueReconcile(c: Context) {
        WorkManager.getInstance(c).enqueueUniqueWork(
            "widget-push-registration",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<WidgetPushRegistrationWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }
    /**
     * Does nothing without a ticket. Also returns early when a fresh matching registration exists,
     * or when none is needed and none is stored. Otherwise it posts a register or revoke request.
     */
    fun reconcile(c: Context) {
        synchronized(registrationFlight) {
            val ticket = WidgetCache.ticket(c) ?: return
            val store = store(c)
            // Snapshot compared after the response to detect a tokenChanged call made during the
            // request.
            val generation = store.getLong("tokenGeneration", 0)
            val current = registration(c)
            val needed = needed(c)
            val sameOwner = current?.optString("owner") == ticket.owner &&
                current?.optString("lease") == scope(ticket)
            if (needed && sameOwner && store.getInt("clientCode", 0) == BuildConfig.VERSION_CODE &&
                System.currentTimeMillis() - store.getLong("renewed", 0) in 0..21_600_000L
            ) return
            if (!needed && current == null) return
            // A matching owner and lease reuses the stored installation id. Otherwise a new random
            // UUID is used, so a changed owner or lease registers as a new installation.
            val installationId = if (sameOwner) current!!.getString("id") else UUID.randomUUID().toString()
            val request = JSONObject().put("schemaVersion", 1)
                .put("action", if (needed) "register" else "revoke")
                .put("installationId", installationId)
            if (needed) {
                // Without an initialised FirebaseApp no token can be fetched, so registration
                // stops here with nothing stored.
                if (FirebaseApp.getApps(c).isEmpty()) return
                // Blocks the worker thread for up to 15 s waiting for the messaging token. A
                // failure or timeout throws out of reconcile.
                val token = Tasks.await(
                    FirebaseMessaging.getInstance().apply { isAutoInitEnabled = true }.token,
                    15,
                    TimeUnit.SECONDS
                )
                request.put("token", token).put("clientCode", BuildConfig.VERSION_CODE)
            }
            // Resolving an absolute path keeps the start URL's scheme and host but replaces its
            // path. The cast fails unless the scheme is https.
            val url = URL(c.getString(R.string.start_url)).toURI().resolve("/api/v1/android-widget-sync").toURL()
            val connection = url.openConnection() as HttpsURLConnection
            try {
                // Redirects are not followed, so a 3xx reply is a non-200 and throws below.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 12_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The raw lease authenticates the call, while only its hash is kept locally.
                connection.setRequestProperty("Authorization", "Bearer ${ticket.lease}")
                val body = request.toString().toByteArray()
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                if (connection.responseCode != 200) throw IOException("widget_push_registration_unavailable")
                // Reads in 2048-byte chunks. require throws as soon as the total would exceed 8192
                // bytes.
                val raw = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(2048)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        require(raw.size() + read <= 8192)
                        raw.write(buffer, 0, read)
                    }
                }
                val response = JSONObject(raw.toString("UTF-8"))
                // Checked and written under the same lock as tokenChanged, so a token change cannot
                // fall between the check and the commit and be overwritten by this renewal.
                synchronized(this) {
                    // If the ticket, the need or the token generation changed mid-request, the reply
                    // is dropped unsaved and left for a later reconcile. This runs before the ok
                    // check.
                    if (WidgetCache.ticket(c) != ticket || needed != needed(c) ||
                        store.getLong("tokenGeneration", 0) != generation) return
                    // A reply without ok=true throws, so nothing is saved.
                    require(response.optBoolean("ok"))
                    val edit = store.edit()
                        .putLong("renewed", System.currentTimeMillis())
                        .putInt("clientCode", BuildConfig.VERSION_CODE)
                    if (needed) {
                        val registrationScope = response.getString("scope")
                        // The scope must be exactly 43 letters, digits, underscores or hyphens.
                        require(Regex("[A-Za-z0-9_-]{43}").matches(registrationScope))
                        val value = JSONObject()
                            .put("id", installationId)
                            .put("owner", ticket.owner)
                            .put("lease", scope(ticket))
                            .put("scope", registrationScope)
                        // A new installation clears the last received revision, so its revisions count
                        // from zero.
                        if (!sameOwner) edit.remove("received")
                        edit.putString("registration", WidgetCache.encode(c, value.toString()))
                    } else edit.remove("registration").remove("received")
                    // A failed write throws instead of silently losing the registration.
                    check(edit.commit())
                }
            } finally {
                connection.disconnect()
            }
        }
    }
    /**
     * Accepts only pushes flagged widgetSync "1" while widgets are needed, with installation and
     * scope matching the stored registration for the current owner and lease. The revision must be
     * a positive long above the last one. For example, with 5 stored, "5" or "abc" is rejected and
     * "6" refreshes and stores 6.
     */
    @Synchronized
    fun receive(c: Context, data: Map<String, String>): Boolean {
        if (data["widgetSync"] != "1" || !needed(c)) return false
        val registration = registration(c) ?: return false
        val ticket = WidgetCache.ticket(c) ?: return false
        if (registration.optString("owner") != ticket.owner ||
            registration.optString("lease") != scope(ticket) ||
            data["widgetInstallation"] != registration.optString("id") ||
            data["widgetScope"] != registration.optString("scope")
        ) return false
        val revision = data["widgetRevision"]?.toLongOrNull()?.takeIf { it > 0 } ?: return false
        if (revision <= store(c).getLong("received", 0)) return false
        // The refresh is requested before the revision is saved.
        WidgetRefresh.request(c)
        store(c).edit().putLong("received", revision).commit()
        return true
    }
}
