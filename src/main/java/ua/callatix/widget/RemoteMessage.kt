/*
 * Models one remote message and decides whether it shows for a given time, installed version and
 * installation id. A set targetVersion hides the message once the installed version reaches it.
 * json gives the message's JSON form, and fingerprint hashes that text with SHA-256 into a hex
 * string.
 */
package ua.callatix.widget

import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

internal data class RemoteMessage(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val published: Instant,
    val expires: Instant,
    val minVersion: Long?,
    val maxVersion: Long?,
    val installation: String?,
    val targetVersion: Long?,
    val action: String?,
) {
    // A message stays visible for at most seven days after publication.
    fun visible(at: Instant, version: Long, id: String) =
        !at.isBefore(published) &&
            at.isBefore(expires) &&
            at.isBefore(published.plusSeconds(604800L)) &&
            (minVersion == null || version >= minVersion) &&
            (maxVersion == null || version <= maxVersion) &&
            (installation == null || (installation == id)) &&
            targetVersion?.let { it > version } != false

    fun json(): JSONObject {
        val result = JSONObject().put("id", id).put("type", type).put("title", title)
            .put("body", body).put("publishedAt", published.toString())
            .put("expiresAt", expires.toString())
        // An installation id takes precedence, so the message is written as kind installation even
        // if version bounds are also set; kind all is used only when neither bound is set.
        val audience = when {
            installation != null -> JSONObject().put("kind", "installation")
                .put("installationId", installation)
            minVersion == null && maxVersion == null -> JSONObject().put("kind", "all")
            else -> JSONObject().put("kind", "versions").put("minVersionCode", minVersion ?: JSONObject.NULL)
                .put("maxVersionCode", maxVersion ?: JSONObject.NULL)
        }
        result.put("audience", audience)
        targetVersion?.let { result.put("targetVersionCode", it) }
        action?.let { result.put("action", JSONObject().put("kind", "open_url").put("url", it)) }
        return result
    }

    /**
     * The repository compares this hash of the UTF-8 JSON text to tell whether a known message id
     * now carries different content.
     */
    fun fingerprint(): String =
        MessageDigest.getInstance("SHA-256").digest(json().toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
}
