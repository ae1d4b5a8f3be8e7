/*
 * Asks the server's capabilities endpoint, off the main thread, whether a device feature is on,
 * and reports the answer on the main looper. A disabled or closed gate, a network error, a non-200
 * status, an oversized body or malformed JSON all yield false. close stops any further answers.
 */
package ua.callatix.pwa.parity

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

internal class DeviceFeatureGate(
    private val origin: String,
    private val enabled: Boolean = false,
) {
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var closed = false
    fun check(feature: String, done: (Boolean) -> Unit) {
        if (closed || !enabled) { done(false); return }
        executor.execute {
            val allowed = runCatching {
                val connection = (URL("$origin/api/v1/capabilities").openConnection() as HttpURLConnection).apply {
                    // Redirects are not followed, so a 3xx reply fails the 200 check below.
                    connectTimeout = 4_000; readTimeout = 4_000; instanceFollowRedirects = false; useCaches = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                try {
                    require(connection.responseCode == 200)
                    val body = connection.inputStream.use { input ->
                        ByteArrayOutputStream().also { output ->
                            val chunk = ByteArray(4_096)
                            // Reading stops once more than 65,536 bytes are buffered, so at most
                            // one extra 4,096-byte chunk is read before the size check below
                            // rejects the body.
                            while (output.size() <= 65_536) {
                                val read = input.read(chunk)
                                if (read < 0) break
                                output.write(chunk, 0, read)
                            }
                        }.toByteArray()
                    }
                    require(body.size <= 65_536)
                    val root = JSONObject(String(body, Charsets.UTF_8))
                    val features = root.getJSONObject("deviceFeatures")
                    // The value must be exactly Boolean true; a string "true" or a missing key
                    // counts as off.
                    val device = features.optInt("schemaVersion") == 1 &&
                        features.getJSONObject(feature).opt("enabled") == true
                    // foregroundLocation also needs charging.enabled to be true.
                    device && (feature != "foregroundLocation" ||
                        root.getJSONObject("charging").opt("enabled") == true)
                } finally { connection.disconnect() }
            }.getOrDefault(false)
            // Results that arrive after close are dropped.
            main.post { if (!closed) done(allowed) }
        }
    }
    fun close() { closed = true; executor.shutdownNow() }
}
