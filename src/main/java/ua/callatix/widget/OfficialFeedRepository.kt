/*
 * Downloads a response body over HTTPS from the single host that officialUrl accepts, within fixed
 * limits. Redirects are off, so a 3xx reply falls into the non-200 branch and becomes a
 * SourceException instead of being followed. The body is read in 4,096-char chunks. Before each
 * read the loop checks for thread interruption and a 30 s budget, and it stops at
 * MAX_OFFICIAL_RESPONSE chars. The connection is disconnected on every path.
 */
package ua.callatix.widget

import java.io.IOException
import java.io.InterruptedIOException
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

internal fun officialHttpsGet(address: String): String {
    require(officialUrl(address)) { "Неофіційне джерело" }
    if (Thread.currentThread().isInterrupted) {
        throw InterruptedIOException("Перевірку офіційного джерела скасовано")
    }
    val startedAt = System.nanoTime()
    val connection = URL(address).openConnection() as HttpsURLConnection
    connection.connectTimeout = 12_000
    connection.readTimeout = 15_000
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "CallatixWidget/1.1 (public schedule reader)")
    try {
        if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
            throw SourceException(SourceFailure.http(connection.responseCode))
        }
        return connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
            val output = StringBuilder()
            val buffer = CharArray(4_096)
            while (true) {
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedIOException("Перевірку офіційного джерела скасовано")
                }
                // The budget counts from before the connection opened, so connect and wait time
                // are included. It is only checked between reads.
                val nanosecondsRead = System.nanoTime() - startedAt
                if (nanosecondsRead >= 30_000_000_000L) {
                    throw IOException("Перевищено час читання публікації")
                }
                val read = reader.read(buffer)
                if (read < 0) {
                    break
                }
                // This is checked before appending, so the buffer never grows past the cap.
                if (output.length + read > MAX_OFFICIAL_RESPONSE) {
                    throw IOException("Завелика відповідь офіційного джерела")
                }
                output.appendRange(buffer, 0, read)
            }
            output.toString()
        }
    } finally {
        connection.disconnect()
    }
}
