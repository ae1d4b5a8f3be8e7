/*
 * Turns a push registration failure into a short reason code and decides whether to retry once.
 * code() scans the exception and its causes in a fixed order: message substrings for configuration
 * or auth errors, then network exception types, then exact service messages, then a Firebase
 * Installations exception matched by class name. Anything unmatched becomes registration_failed.
 */
package ua.callatix.pwa.parity

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal object PushRegistrationPolicy {
    /**
     * take(8) bounds the walk to the error plus seven causes, which also keeps a cyclic cause
     * chain from looping forever.
     */
    private fun chain(error: Throwable?) = generateSequence(error) { it.cause }.take(8).toList()

    fun code(error: Throwable?): String {
        val all = chain(error)
        val text = all.map { it.message.orEmpty() }
        // This check runs first, so an auth message anywhere in the chain wins even when a timeout
        // exception is also present.
        if (text.any { value -> listOf("BAD_CONFIG", "FIS_AUTH_ERROR", "AUTHENTICATION_FAILED", "INVALID_SENDER", "INVALID_PARAMETERS", "TOO_MANY_REGISTRATIONS").any(value::contains) }) {
            return "configuration_or_auth"
        }
        if (all.any { it is SocketTimeoutException }) return "timeout"
        if (all.any { it is UnknownHostException }) return "dns_unavailable"
        if (all.any { it is ConnectException }) return "connection_unavailable"
        if (text.any { it == "SERVICE_NOT_AVAILABLE" || it == "INTERNAL_SERVER_ERROR" || it == "TIMEOUT" }) {
            return "service_unavailable"
        }
        val installationUnavailable = all.any {
            it::class.java.name == "com.google.firebase.installations.FirebaseInstallationsException" &&
                it.message.orEmpty().contains("service is unavailable")
        }
        return if (installationUnavailable) "service_unavailable" else "registration_failed"
    }

    fun retryDelay(error: Throwable?, attempt: Int): Long? {
        // Only attempt 0 can be retried; a transient code then waits 1,500 ms, and every other
        // case returns null.
        if (attempt != 0) return null
        val value = code(error)
        return if (value == "timeout" || value == "dns_unavailable" ||
            value == "connection_unavailable" || value == "service_unavailable") 1_500L else null
    }
}
