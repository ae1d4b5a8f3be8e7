/*
 * An HTTP status failure, reported as an IOException and carrying the raw Retry-After header.
 */
package ua.callatix.widget

import java.io.IOException

internal class MessageHttpError(val status: Int, val retryAfter: String? = null) : IOException("HTTP $status")
