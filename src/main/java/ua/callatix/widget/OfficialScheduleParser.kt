package ua.callatix.widget

import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal const val MAX_OFFICIAL_RESPONSE = 1_048_576
internal const val OFFICIAL_ORIGIN = "https://www.cherkasyoblenergo.com"

/**
 * One to 200 ASCII letters, digits or hyphens, never starting with a hyphen.
 */
internal fun officialSlug(value: String): Boolean =
    value.matches(Regex("[a-zA-Z0-9][a-zA-Z0-9-]{0,199}"))

internal fun officialUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" &&
        uri.host == "www.cherkasyoblenergo.com" &&
        uri.userInfo == null &&
        uri.port == -1
}.getOrDefault(false)

@Throws(IOException::class, NoSuchAlgorithmException::class)
internal fun officialHash(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
