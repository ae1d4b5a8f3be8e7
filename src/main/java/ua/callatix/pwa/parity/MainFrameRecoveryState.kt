/*
 * Tracks one allowed navigation so that a main-frame load failure can be tied to it. started sets
 * the target and resets failed, failure marks only that target, and committed holds only for an
 * unfailed target.
 */
package ua.callatix.pwa.parity

import android.net.Uri

internal class MainFrameRecoveryState(private val allowed: (Uri) -> Boolean) {
    var failed = false
        private set
    var target: Uri? = null
        private set

    fun started(uri: Uri) {
        if (!allowed(uri)) return
        target = uri
        failed = false
    }

    fun failure(uri: Uri, mainFrame: Boolean): Boolean {
        if (!mainFrame || !allowed(uri) || uri != target) return false
        failed = true
        return true
    }

    fun committed(uri: Uri) = !failed && allowed(uri) && uri == target
}
