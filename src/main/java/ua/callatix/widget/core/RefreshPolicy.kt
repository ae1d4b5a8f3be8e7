/*
 * Decides whether a refresh ends as SUCCESS, RETRY or FAILURE.
 */
package ua.callatix.widget.core

object RefreshPolicy {
    fun completion(
        accountSucceeded: Boolean,
        feedSucceeded: Boolean,
        attempt: Int,
    ): RefreshCompletion = when {
        accountSucceeded && feedSucceeded -> RefreshCompletion.SUCCESS
        // Attempts 0 and 1 retry a partial or total failure, and any later attempt gives FAILURE.
        attempt < 2 -> RefreshCompletion.RETRY
        else -> RefreshCompletion.FAILURE
    }
}
