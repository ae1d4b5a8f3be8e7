/*
 * Provides a start and cancel pair in which start immediately reports "unavailable" and cancel has
 * no effect.
 */
package ua.callatix.pwa.parity

import androidx.activity.ComponentActivity
import org.json.JSONObject

/** Answers every hardware setup request as unavailable. */
class HardwareSetupController(@Suppress("UNUSED_PARAMETER") activity: ComponentActivity) {
    fun start(value: JSONObject, done: (String) -> Unit) = done("unavailable")
    fun cancel() = Unit
}
