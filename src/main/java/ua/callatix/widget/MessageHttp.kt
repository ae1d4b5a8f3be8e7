/*
 * Performs one HTTPS GET for JSON with fixed timeouts, no caching and no redirect following, and
 * sends a conditional ETag when given. The body is read into memory with a size cap and decoded as
 * UTF-8, and the connection is always disconnected afterwards.
 */
package ua.callatix.widget

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal object MessageHttp {
    fun get(url: String, etag: String? = null): MessageResponse {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // The ETag is sent only if it is at most 256 characters long and has no CR or LF, so it
        // cannot split the header.
        etag?.takeIf { it.length <= 256 && '\r' !in it && '\n' !in it }?.let {
            connection.setRequestProperty("If-None-Match", it)
        }
        try {
            val status = connection.responseCode
            // On 304 the body is empty and the caller's own etag is echoed back.
            if (status == 304) return MessageResponse(304, "", etag)
            // Any other status, including redirects since following is off, throws with the raw
            // Retry-After value.
            if (status != 200) throw MessageHttpError(status, connection.getHeaderField("Retry-After"))
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            connection.inputStream.use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Bodies over 64 KiB throw IllegalArgumentException instead of being
                    // truncated.
                    require(output.size() + read <= 64 * 1024)
                    output.write(buffer, 0, read)
                }
            }
            val body = output.toByteArray().toString(Charsets.UTF_8)
            return MessageResponse(200, body, connection.getHeaderField("ETag")?.takeIf { it.length <= 256 })
        } finally {
            connection.disconnect()
        }
    }
}
