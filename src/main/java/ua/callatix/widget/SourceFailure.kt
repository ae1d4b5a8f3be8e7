/*
 * Sorts errors from the outage-data source into a fixed set of categories, each with a Ukrainian
 * message shown to the user. `of` classifies a thrown exception, and `http` classifies a response
 * status code. Neither mapper ever returns OFFLINE, so that value must be chosen elsewhere.
 */
package ua.callatix.widget

import org.json.JSONException
import java.net.SocketTimeoutException

enum class SourceFailure(val messageText: String) {
    OFFLINE("Немає підключення до інтернету"),
    TIMEOUT("Сервіс Черкасиобленерго не відповів вчасно. Спробуємо пізніше"),
    FORBIDDEN("Сервіс Черкасиобленерго відхилив запит. Спробуємо пізніше"),
    RATE_LIMITED("Сервіс тимчасово обмежив запити. Спробуйте пізніше"),
    SERVER("Сервіс Черкасиобленерго тимчасово недоступний. Спробуємо пізніше"),
    INVALID("Сервіс Черкасиобленерго повернув некоректні дані. Спробуємо пізніше"),
    UNREACHABLE("Не вдалося оновити дані Черкасиобленерго. Спробуємо пізніше");

    companion object {
        /**
         * A `SourceException` keeps its own category. Argument failures (including `require`
         * failures) and JSON errors count as bad data, and anything else counts as unreachable.
         */
        fun of(error: Throwable): SourceFailure = when (error) {
            is SourceException -> error.failure
            is SocketTimeoutException -> TIMEOUT
            is IllegalArgumentException, is JSONException -> INVALID
            else -> UNREACHABLE
        }

        /**
         * Example: 503 gives SERVER, while 404 or 401 falls through to UNREACHABLE.
         */
        fun http(status: Int): SourceFailure = when (status) {
            429 -> RATE_LIMITED
            403 -> FORBIDDEN
            in 500..599 -> SERVER
            else -> UNREACHABLE
        }
    }
}
