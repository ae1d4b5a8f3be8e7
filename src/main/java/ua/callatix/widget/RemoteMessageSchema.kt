/*
 * Validates a JSON message feed and turns it into RemoteMessage objects, rejecting the whole feed
 * on the first violation. parse checks the size and the root envelope, then passes each array
 * element to parseMessage. parseMessage relies on the keys, string and code helpers to enforce
 * exact key sets, bounded text and integer ranges. Failures surface as exceptions from require,
 * error or the JSON and time parsers, while allowedUrl returns false instead. The privateFeed flag
 * decides whether messages aimed at one installation are accepted.
 */
package ua.callatix.widget

import java.net.URI
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object RemoteMessageSchema {
    const val PUBLIC_URL = "https://feed-owner.example/widget/android-messages.json"
    const val DOWNLOAD = "https://www.widget-home.example/"

    fun allowedUrl(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.port == -1 &&
            uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            (uri.host in listOf("www.widget-home.example", "widget-home.example") && uri.rawPath in listOf("", "/") ||
                uri.host == "feed-owner.example" && uri.rawPath == "/widget/")
    }.getOrDefault(false)

    fun parse(raw: String, privateFeed: Boolean): List<RemoteMessage> {
        // The 64 KiB limit counts UTF-8 bytes, not characters.
        require(raw.toByteArray().size <= 64 * 1024)
        val root = JSONObject(raw)
        keys(root, setOf("schema", "packageId", "generatedAt", "messages"))
        // Comparing the raw value to 1 rejects "1" and 1.0, because a string or a Double never
        // equals the boxed Int.
        require(root.get("schema") == 1 && root.getString("packageId") == "ua.callatix.widget")
        // generatedAt is only checked as an ISO instant and its value is discarded.
        Instant.parse(string(root, "generatedAt", 40))
        val messages = root.getJSONArray("messages")
        require(messages.length() <= 100)
        val parsed = (0 until messages.length()).map { parseMessage(messages.getJSONObject(it), privateFeed) }
        // One duplicated id rejects the entire feed, not just the repeated message.
        require(parsed.map { it.id }.distinct().size == parsed.size)
        return parsed
    }

    private fun parseMessage(json: JSONObject, privateFeed: Boolean): RemoteMessage {
        keys(json, setOf(
            "id", "type", "title", "body", "publishedAt", "expiresAt",
            "audience", "targetVersionCode", "action"))
        val id = string(json, "id", 128)
        require(Regex("[a-zA-Z0-9][a-zA-Z0-9._:-]{0,127}").matches(id))
        val type = string(json, "type", 24)
        require(type in setOf("app_update", "maintenance", "service"))
        val title = string(json, "title", 120)
        val body = string(json, "body", 2000)
        val published = Instant.parse(string(json, "publishedAt", 40))
        val expires = Instant.parse(string(json, "expiresAt", 40))
        // Equal timestamps are rejected because expiry must come strictly later.
        require(expires > published)

        val audience = json.getJSONObject("audience")
        var minVersion: Long? = null
        var maxVersion: Long? = null
        var installationId: String? = null
        when (audience.getString("kind")) {
            "all" -> keys(audience, setOf("kind"))
            "versions" -> {
                keys(audience, setOf("kind", "minVersionCode", "maxVersionCode"))
                minVersion = code(audience, "minVersionCode")
                maxVersion = code(audience, "maxVersionCode")
                // A versions audience needs at least one bound, and when both are given they must
                // not be reversed.
                require(minVersion != null || maxVersion != null)
                require(minVersion == null || maxVersion == null || minVersion <= maxVersion)
            }
            "installation" -> {
                // Targeting a single installation is only allowed in the private feed
                require(privateFeed)
                keys(audience, setOf("kind", "installationId"))
                installationId = string(audience, "installationId", 36)
                // The round trip demands the canonical lowercase hyphenated form, so an uppercase
                // UUID fails.
                require(UUID.fromString(installationId).toString() == installationId)
            }
            else -> error("audience")
        }

        val target = code(json, "targetVersionCode")
        // targetVersionCode is required for app_update and forbidden for every other type.
        require((type == "app_update") == (target != null))
        // Both a missing action and an explicit JSON null give a null url.
        val url = if (!json.has("action") || json.isNull("action")) null else {
            val action = json.getJSONObject("action")
            keys(action, setOf("kind", "url"))
            require(action.getString("kind") == "open_url")
            string(action, "url", 256).also { require(allowedUrl(it)) }
        }
        // Because of this check, an app_update message always carries an allowed URL.
        require(type != "app_update" || url != null)
        return RemoteMessage(id, type, title, body, published, expires,
            minVersion, maxVersion, installationId, target, url)
    }

    /**
     * Rejects only unknown keys. A missing key is caught later by the getters.
     */
    private fun keys(json: JSONObject, allowed: Set<String>) =
        require(json.keys().asSequence().all(allowed::contains))

    private fun string(json: JSONObject, key: String, max: Int): String {
        // The cast rejects numbers and booleans, which getString would have coerced to text.
        val value = json.get(key) as? String
        // Length counts UTF-16 chars. Control characters other than newline and tab are rejected.
        require(value != null && value.length in 1..max &&
            value.none { it.code == 0 || (it.code < 32 && it != '\n' && it != '\t') })
        return value
    }

    private fun code(json: JSONObject, key: String): Long? {
        if (!json.has(key) || json.isNull(key)) return null
        val raw = json.get(key)
        // Only integral JSON numbers pass, so 5.0 is rejected, and the range excludes zero and
        // negatives.
        require(raw is Int || raw is Long)
        return (raw as Number).toLong().also { require(it in 1L..2_100_000_000L) }
    }
}
