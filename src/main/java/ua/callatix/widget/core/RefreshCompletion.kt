package ua.callatix.widget.core

/**
 * Result of one refresh run, combining the outcomes of its parts.
 */
enum class RefreshCompletion {
    SUCCESS,
    /** The refresh should be attempted again. */
    RETRY,
    /** The refresh has failed and is not retried. */
    FAILURE,
}
