/*
 * Performs one HTTPS GET against the two Open-Meteo hosts and returns the body as UTF-8 text. It
 * uses fixed timeouts, does not follow redirects, and caps the body size.
 */
package ua.callatix.widget

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

internal fun weatherHttpsGet(address: String): String {
    val url = URL(address)
    // Any other scheme or host makes require throw IllegalArgumentException before a connection
    // opens.
    require(url.protocol == "https" && url.host in setOf("api.open-meteo.com", "geocoding-api.open-meteo.com"))
    val connection = url.openConnection() as HttpsURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 20_000
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "CallatixWidget/1.0 (personal weather display)")
    return try {
        // With redirects off, a 3xx status is not OK and ends here as IOException.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Погодний сервіс недоступний")
        connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
            val buffer = CharArray(4_096)
            val text = StringBuilder()
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                // The limit counts characters, not bytes, and is checked before appending, so
                // 262144 characters pass and one more throws.
                if (text.length + count > 256 * 1_024) throw IOException("Завелика відповідь погоди")
                text.append(buffer, 0, count)
            }
            text.toString()
        }
    } finally {
        connection.disconnect()
    }
}
