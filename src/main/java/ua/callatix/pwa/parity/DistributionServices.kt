/*
 * Hooks the activity consults for bootstrap options, injected script, intent routing, navigation
 * filtering and bridge packets, where every default returns an empty value or false.
 */
package ua.callatix.pwa.parity

import android.content.Intent
import android.net.Uri
import org.json.JSONException
import org.json.JSONObject

/*
 * Seams through which a distribution variant changes runtime behaviour; each method defaults
 * to "not handled".
 */
interface DistributionServices {
    @get:Throws(JSONException::class)
    val bootstrapOptions: JSONObject get() = JSONObject()

    val presentation: String get() = ""

    val canRestorePage: Boolean get() = true

    fun blocksExternal(uri: Uri): Boolean = false

    fun allowsWebNavigation(uri: Uri): Boolean = false

    fun close() {}

    /**
     * Returning true claims the navigation, and the load callback lets the implementation load a
     * replacement URI itself.
     */
    fun interceptNavigation(uri: Uri, load: (Uri) -> Unit): Boolean = false

    fun navigationStarted(uri: Uri, load: (Uri) -> Unit): Boolean = false

    fun handlesIntent(intent: Intent): Boolean = false

    fun open(intent: Intent, normal: Uri, load: (Uri) -> Unit): Boolean = false

    fun handle(packet: JSONObject, reply: (String, JSONObject?) -> Unit): Boolean = false
}
