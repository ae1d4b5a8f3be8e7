/*
 * Sends operator API calls as HTTPS GETs. requestUrl turns the parameter map into a query on the
 * fixed endpoint, request configures and opens the connection, and readResponse reads the body
 * under a size cap chosen by the op parameter. A status other than 200 and any IOException both
 * surface as SourceException, and the connection is disconnected on every path.
 */
package ua.callatix.widget

import android.content.Context
import java.io.IOException
import java.io.Reader
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

/**
 * Надсилає запити до API оператора.
 */
internal class OperatorHttp(context: Context) : OperatorTransport {
    private val appContext = context.applicationContext

    override fun request(parameters: Map<String, String>): String {
        val connection = requestUrl(parameters).openConnection() as HttpsURLConnection
        try {
            // All settings must be applied before responseCode is read, because reading it opens
            // the connection.
            connection.sslSocketFactory = ApiTls.socketFactory(appContext)
            // With redirects off, a 3xx reply arrives as a status other than 200 and fails at the
            // check below instead of being followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != 200) throw SourceException(SourceFailure.http(connection.responseCode))
            return connection.inputStream.bufferedReader().use { reader -> readResponse(parameters, reader) }
        } catch (error: IOException) {
            throw SourceException(SourceFailure.of(error))
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val ENDPOINT = "https://cabinet.cherkasyoblenergo.com/api_new/disconn.php"
        private const val MAX_RESPONSE_CHARS = 2_000_000
        private const val MAX_DEPARTMENT_RESPONSE_CHARS = 8_000_000

        /**
         * Читає не більше ліміту символів, щоб завелика відповідь не потрапила
         * в пам'ять цілком.
         */
        @Throws(IOException::class)
        fun readResponse(parameters: Map<String, String>, reader: Reader): String {
            // Department-wide queries may return up to 8,000,000 characters; every other op is
            // capped at 2,000,000.
            val maxChars = if (parameters["op"] == "disconn_by_dept") MAX_DEPARTMENT_RESPONSE_CHARS else MAX_RESPONSE_CHARS
            val text = StringBuilder()
            val buffer = CharArray(8 * 1024)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                // The check runs before appending, so the builder never exceeds the cap. At
                // 1,995,000 chars, an 8,192-char read would reach 2,003,192 and throw, while
                // reaching exactly the cap is allowed.
                if (text.length + read > maxChars) throw IOException("Завелика відповідь оператора")
                text.append(buffer, 0, read)
            }
            return text.toString()
        }

        @Throws(MalformedURLException::class)
        fun requestUrl(parameters: Map<String, String>): URL {
            // Keys and values are form-encoded in UTF-8 in map iteration order, so "a b" becomes
            // "a+b". An empty map leaves the URL ending in "?".
            val query = parameters.entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }
            return URL("$ENDPOINT?$query")
        }
    }
}
