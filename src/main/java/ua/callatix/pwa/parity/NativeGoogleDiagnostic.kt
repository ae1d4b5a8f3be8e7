/*
 * Turns a failed credential request into a Failure record that holds the exception kind, a coarse
 * reason and a provider status code. It also holds a one-worker background executor and a rate
 * limiter that allows 12 permits per five minutes. A best-effort HTTPS path first reads a session
 * CSRF token, then posts a JSON packet to the identity endpoint with that token. The limiter state
 * is shared across callers and guarded by synchronization.
 */
package ua.callatix.pwa.parity

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.gms.common.api.ApiException

import android.content.Context
import android.os.SystemClock

import java.io.ByteArrayOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

object NativeGoogleDiagnostic {
    data class Failure(val exception: String, val reason: String, val providerCode: Int)

    /**
     * One daemon worker with a four-slot queue. DiscardPolicy drops new tasks silently when the
     * worker is busy and the queue is full.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        10,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
        ThreadFactory { runnable ->
            Thread(runnable, "CallatixGoogleDiagnostic").apply { isDaemon = true }
        },
        ThreadPoolExecutor.DiscardPolicy(),
    )
    /**
     * Together with window, guarded by the synchronized permit.
     */
    private var count = 0
    private var window = 0L

    // Allows at most 12 reports per five-minute window.
    @Synchronized
    private fun permit(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The window resets after 300 seconds, or if the clock reads earlier than the stored
        // start. The first call always resets, because window starts at 0.
        if (now - window >= 300_000 || now < window) {
            window = now
            count = 0
        }
        // The thirteenth call inside one window is refused.
        if (count >= 12) return false
        count++
        return true
    }

    private fun sendIdentity(origin: String, cookie: String?, packet: JSONObject) {
        // Any failure is swallowed, including network errors, non-200 responses and bad JSON.
        runCatching {
            val csrf = request("$origin/api/session", cookie, origin, null, null)
                .getJSONObject("session")
                .optString("csrf_token")
            // The post goes out only for a token of exactly 64 lowercase hex characters, so a
            // missing token fails the match.
            if (Regex("[a-f0-9]{64}").matches(csrf)) {
                request("$origin/api/v1/identity", cookie, origin, csrf, packet)
            }
        }
    }

    /**
     * Formats a byte as two lowercase hex digits. A negative byte is taken as unsigned, so -1
     * gives ff.
     */
    private fun hex(byte: Byte): CharSequence = "%02x".format(byte)

    // Sends a GET, or a POST when a packet is given; the response body is limited to 64 KiB.
    private fun request(url: String, cookie: String?, origin: String, csrf: String?, packet: JSONObject?): JSONObject {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Origin", origin)
            connection.setRequestProperty("Accept", "application/json")
            if (packet != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-Callatix-CSRF", csrf)
                connection.outputStream.use { it.write(packet.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Throws IllegalStateException for any status other than 200.
            check(connection.responseCode == 200)
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // At most 65537 bytes are read, because each read is capped by the space left. A
                // 70,000-byte body stops at 65537 and fails the size check below.
                while (output.size() <= 65536) {
                    val read = input.read(buffer, 0, minOf(4096, 65537 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            check(body.size <= 65536)
            return JSONObject(String(body, Charsets.UTF_8))
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection.disconnect()
        }
    }

    fun classify(e: GetCredentialException): Failure {
        val exceptionName = when (e) {
            is GetCredentialCancellationException -> "cancellation"
            is NoCredentialException -> "no_credential"
            is GetCredentialInterruptedException -> "interrupted"
            is GetCredentialProviderConfigurationException -> "configuration"
            is GetCredentialUnsupportedException -> "unsupported"
            else -> "unknown"
        }
        // Lowercased so that the keyword checks below ignore case.
        val message = e.message.orEmpty().lowercase()
        // The first ApiException within the first six throwables of the cause chain
        // wins. Without one, the first bracketed number of 1 to 5 digits in the message is used,
        // and otherwise -1.
        val rawCode = generateSequence<Throwable>(e) { it.cause }
            .take(6)
            .filterIsInstance<ApiException>()
            .firstOrNull()?.statusCode
            ?: Regex("\\[([0-9]{1,5})]").find(message)?.groupValues?.get(1)?.toIntOrNull()
            ?: -1
        // Values outside -1 to 65535 become -1, so "[99999]" yields -1.
        val providerCode = rawCode.takeIf { it in -1..65535 } ?: -1
        // The first matching branch wins. For example, "network error [10]" gives code 10 and so
        // client_configuration, not network.
        val reason = when {
            message.contains("reauth") -> "account_reauth_failed"
            providerCode == 10 || message.contains("developer error") || message.contains("invalid client") ->
                "client_configuration"
            message.contains("network") -> "network"
            exceptionName == "configuration" || exceptionName == "unsupported" -> "provider_unavailable"
            // Requires "activity" together with a cancel wording.
            message.contains("activity") && (message.contains("cancel") || message.contains("cancelled")) ->
                "activity_cancelled"
            else -> "unknown"
        }
        return Failure(exceptionName, reason, providerCode)
    }

    fun report(
        context: Context,
        origin: String,
        cookie: String?,
        challenge: String,
        transport: String,
        outcome: String,
        failure: Failure,
    ) {
        if (!permit()) return
        // The challenge itself is never sent, only its SHA-256 digest.
        val digest = MessageDigest.getInstance("SHA-256").digest(challenge.toByteArray(Charsets.UTF_8))
            .joinToString("", transform = ::hex)
        val packet = JSONObject()
            .put("transport", transport)
            .put("outcome", outcome)
            .put("exception", failure.exception)
            .put("reason", failure.reason)
            .put("providerCode", failure.providerCode)
            .put("challenge", digest)
        executor.execute { sendIdentity(origin, cookie, packet) }
    }
}
