package ua.callatix.widget

/**
 * Holds a response's status code, with the body defaulting to empty and the etag to null.
 */
data class MessageResponse(
    val status: Int,
    val body: String = "",
    val etag: String? = null,
)
