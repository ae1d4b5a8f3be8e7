/*
 * Gates WebView geolocation and camera requests, admitting only the activity's own origin while a
 * location or internal page is showing. A geolocation prompt is stored on the activity with the
 * current generation and passed through the foregroundLocation feature gate. It is then resolved
 * at once, or after the runtime permission launcher returns, and only one prompt or permission
 * request may be pending. Camera requests are granted directly when CAMERA is already held;
 * otherwise they are parked in owner.camera while the system dialog runs.
 */
package ua.callatix.pwa.parity

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat

class EmbeddedPwaChromeClient(private val owner: EmbeddedPwaActivity) : WebChromeClient() {
    override fun onGeolocationPermissionsHidePrompt() = owner.finishLocation(false)

    override fun onGeolocationPermissionsShowPrompt(
        requestOrigin: String,
        callback: GeolocationPermissions.Callback
    ) {
        val requestUri = Uri.parse(requestOrigin)
        // Each refusal passes retain false, so the denial is not remembered and the page may ask
        // again.
        if (!owner.ownOrigin(requestUri) || !owner.locationPage(Uri.parse(owner.web.url ?: "")) ||
            !owner.hasWindowFocus() || owner.locationPrompt != null || owner.locationPermissionFlight
        ) {
            callback.invoke(requestOrigin, false, false)
            return
        }
        val prompt = EmbeddedPwaActivity.LocationPrompt(requestOrigin, callback, owner.generation)
        owner.locationPrompt = prompt
        owner.featureGate.check("foregroundLocation") { granted ->
            resolveLocationPrompt(owner, prompt, granted)
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only a request for video capture alone qualifies; audio or combined resources fall
        // through to deny.
        if (owner.ownOrigin(request.origin) && owner.internal(Uri.parse(owner.web.url ?: "")) &&
            owner.camera == null && request.resources.toList() == listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ) {
            if (owner.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                request.grant(request.resources)
                return
            }
            owner.camera = request
            owner.requestPermissions(arrayOf(Manifest.permission.CAMERA), 101)
            return
        }
        request.deny()
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        if (owner.camera == request) {
            owner.camera = null
        }
    }

    companion object {
        private fun resolveLocationPrompt(
            owner: EmbeddedPwaActivity,
            prompt: EmbeddedPwaActivity.LocationPrompt,
            granted: Boolean
        ) {
            // If the stored prompt was replaced or cleared, this gate answer is stale and is
            // ignored.
            if (owner.locationPrompt !== prompt) {
                return
            }
            // A denied gate, a generation that changed since the prompt was stored, or lost window
            // focus all refuse the prompt.
            if (!granted || prompt.page != owner.generation || !owner.hasWindowFocus()) {
                owner.finishLocation(false)
                return
            }
            if (ContextCompat.checkSelfPermission(owner, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                owner.finishLocation(true)
                return
            }
            owner.locationPermissionFlight = true
            owner.requestLocationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
}
