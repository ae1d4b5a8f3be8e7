/*
 * Builds a capped list of saved addresses from the web profile store and the private
 * single-address store, overlays renames, deletions and the chosen profile from its own bridge
 * store, and fetches schedules for those profiles from the server. payload is the common source:
 * refresh and receive start from it and stop when it returns null. receive writes user choices
 * into the bridge store, which payload reads back on the next call, and refresh caches server
 * results there. accountDeleted purges all three stores for one owner.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal object LegacyAddresses {
    /**
     * Returns null when the package gate or the account scope refuses, so every caller treats null
     * as a reason to do nothing.
     */
    fun payload(c: Context): JSONObject? {
        if (!enabled(c) ||
            !NativeAccountScope.legacyAllowed(c)
        ) return null
        val webPreferences = c.getSharedPreferences("callatix_profiles", Context.MODE_PRIVATE)
        val bridgePreferences = storage(c)
        val webProfiles = runCatching { JSONArray(webPreferences.getString("profiles", "[]")) }.getOrDefault(JSONArray())
        // Only the first 10 entries are read, and entries that are not JSON objects are dropped;
        // unreadable JSON counts as an empty list.
        val profiles = (0 until minOf(webProfiles.length(), 10)).mapNotNull(webProfiles::optJSONObject).toMutableList()
        val privatePreferences = c.getSharedPreferences("callatix_private", Context.MODE_PRIVATE)
        val privateAddress = privatePreferences.getString("address", "")?.trim().orEmpty()
        val privateAccount = privatePreferences.getString("account", null)
        val privateDictionary = privatePreferences.getString("dictionary", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        val equivalent = profiles.firstOrNull {
            // A profile matches the private address by exact address text, and also by account
            // when the private store has a non-blank account.
            it.optString("address") == privateAddress && (privateAccount.isNullOrBlank() || privateAccount == it.optString("account"))
        }
        // Carry the single private address over as a profile when no stored profile matches it,
        // with or without an account entry.
        if (privateAddress.isNotEmpty() && equivalent == null && profiles.size < 10) {
            // The web active id is reused only when no existing profile already has it. Otherwise
            // a name-based UUID from the address is used, so the same address yields the same id
            // on every call.
            val repairedId = WidgetCache.profileId(webPreferences.getString("active", null))
                ?.takeIf { activeId -> profiles.none { it.optString("id") == activeId } }
                ?: UUID.nameUUIDFromBytes("callatix-1.6:$privateAddress".toByteArray()).toString()
            profiles += JSONObject()
                .put("id", repairedId)
                .put("name", "Мій дім")
                .put("address", privateAddress)
                .put("city", privatePreferences.getString("city", ""))
                .put("dictionary", privateDictionary)
        }
        // Profiles whose id is rejected by WidgetCache.profileId, whose address is blank, or that
        // the bridge store marks as deleted are left out. Addresses are cut to 500 characters.
        val legacyProfiles = profiles.mapNotNull { profile ->
            val id = WidgetCache.profileId(profile.optString("id")) ?: return@mapNotNull null
            val address = profile.optString("address").trim().take(500)
            if (address.isBlank() || bridgePreferences.getBoolean("deleted-$id", false)) return@mapNotNull null
            JSONObject()
                .put("id", id)
                .put("label", address)
                .put("name", bridgePreferences.getString("name-$id", profile.optString("name")).orEmpty().take(80))
                .put("city", profile.optString("city").take(120))
                .also {
                    val reference = profile.optJSONObject("dictionary") ?: return@also
                    val identifiers = listOf(
                        reference.optString("department"),
                        reference.optString("cityId"),
                        reference.optString("streetId"),
                        reference.optString("house")
                    )
                    // The reference is attached only when all four identifiers are non-blank and
                    // at most 120 characters, so one empty field drops the whole reference and
                    // refresh skips that profile.
                    if (identifiers.all { it.isNotBlank() && it.length <= 120 }) it.put("ref", JSONObject(mapOf(
                        "department" to identifiers[0],
                        "cityId" to identifiers[1],
                        "streetId" to identifiers[2],
                        "house" to identifiers[3]
                    )))
                }
        }.distinctBy { it.optString("id") }
        // The active id is taken from the bridge choice, then the matched private profile, then
        // the web active id, but only if it is still listed. Example: if the bridge id was deleted
        // and there is no match, the web id is used. If none of these is listed, the first profile
        // is used, or JSON null when the list is empty.
        return JSONObject()
            .put("profiles", JSONArray(legacyProfiles))
            .put("active", listOfNotNull(
                bridgePreferences.getString("active", null),
                equivalent?.optString("id"),
                webPreferences.getString("active", null)
            ).firstOrNull { id -> legacyProfiles.any { it.getString("id") == id } }
                ?: legacyProfiles.firstOrNull()?.getString("id") ?: JSONObject.NULL)
    }

    fun refresh(c: Context) {
        val payload = payload(c) ?: return
        val refs = payload.getJSONArray("profiles")?.let { profiles ->
            (0 until profiles.length()).map(profiles::getJSONObject).filter { it.has("ref") }
        }.orEmpty()
        // With no profile carrying a reference, no request is made and the cached schedule is left
        // as it is.
        if (refs.isEmpty()) return
        // Resolving an absolute path keeps the scheme and host of start_url but replaces its path.
        val url = URL(c.getString(R.string.start_url)).toURI()
            .resolve("/api/v1/android-widget-legacy").toURL()
        val connection = url.openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check below and nothing is
            // saved.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject()
                .put("schemaVersion", 1)
                .put("refs", JSONArray(refs.map { it.getJSONObject("ref") }))
                .toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != 200) return
            val response = JSONObject(connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Responses larger than 12 MiB are dropped.
                    if (output.size() + count > 12 * 1024 * 1024) return
                    output.write(buffer, 0, count)
                }
                output.toString("UTF-8")
            })
            val results = response.getJSONArray("results")
            // Results are matched to references by position, so a reply of a different length is
            // discarded as a whole.
            if (results.length() != refs.size) return
            val cached = schedule(c)
                .let { cache -> (0 until cache.length()).mapNotNull(cache::optJSONObject) }
                .associateBy { it.optString("id") }
            save(c, JSONArray(refs.mapIndexedNotNull { index, ref ->
                val id = ref.getString("id")
                // A missing or non-object result falls back to the cached entry for that id. Ids
                // with neither are dropped from the saved schedule.
                results.optJSONObject(index)?.put("id", id) ?: cached[id]
            }))
        } finally {
            connection.disconnect()
        }
    }

    fun receive(c: Context, packet: JSONObject): Boolean {
        val payload = payload(c) ?: return false
        val profiles = payload.getJSONArray("profiles") ?: return false
        val id = WidgetCache.profileId(packet.optString("id")) ?: return false
        // Only ids that are currently visible in the payload are accepted, so deleted profiles and
        // those beyond the cap cannot be selected or renamed.
        if ((0 until profiles.length()).none { profiles.getJSONObject(it).getString("id") == id }) return false
        val editor = storage(c).edit()
        when (packet.optString("type")) {
            "callatix-widget/legacy-select" -> editor.putString("active", id)
            "callatix-widget/legacy-rename" -> editor.putString("name-$id", packet.optString("name").trim().take(80))
            "callatix-widget/legacy-delete" -> editor.putBoolean("deleted-$id", true)
            else -> return false
        }
        // commit writes synchronously and reports success, which becomes the return value.
        return editor.commit()
    }

    fun schedule(c: Context): JSONArray = runCatching {
        JSONArray(storage(c).getString("schedule", "[]"))
    }.getOrDefault(JSONArray())

    /**
     * Removes the owner's profiles from the web store, or, for a guest, also those with a blank
     * account. The active id is cleared if it was removed. It then clears the matching private
     * address and finally the whole bridge store. It returns false on the first failed commit and
     * leaves the later stores untouched.
     */
    fun accountDeleted(c: Context, owner: String, guest: Boolean): Boolean {
        val webPrefs = c.getSharedPreferences("callatix_profiles", Context.MODE_PRIVATE)
        val profiles = runCatching { JSONArray(webPrefs.getString("profiles", "[]")) }.getOrDefault(JSONArray())
        val retained = JSONArray()
        val ids = linkedSetOf<String>()
        for (index in 0 until profiles.length()) {
            val profile = profiles.optJSONObject(index) ?: continue
            val profileAccount = profile.optString("account").trim()
            if (profileAccount == owner || (guest && profileAccount.isEmpty())) ids += profile.optString("id") else retained.put(profile)
        }
        val edit = webPrefs.edit().putString("profiles", retained.toString())
        if (ids.contains(webPrefs.getString("active", null))) edit.remove("active")
        if (!edit.commit()) return false
        val privatePrefs = c.getSharedPreferences("callatix_private", Context.MODE_PRIVATE)
        val privateAccount = privatePrefs.getString("account", null)
        if (privateAccount == owner || (guest && privateAccount.isNullOrBlank())) {
            val privateEdit = privatePrefs.edit()
            listOf("account", "address", "city", "dictionary").forEach(privateEdit::remove)
            if (!privateEdit.commit()) return false
        }
        return storage(c).edit().clear().commit()
    }

    /**
     * Outside this package, payload returns null and save does nothing, so the whole object stays
     * inert.
     */
    private fun enabled(context: Context): Boolean = context.packageName == "ua.callatix.widget"

    private fun save(context: Context, schedule: JSONArray) {
        if (enabled(context))
            storage(context)
                .edit().putString("schedule", schedule.toString()).apply()
    }

    private fun storage(context: Context): SharedPreferences =
        context.getSharedPreferences("callatix_upgrade_addresses", Context.MODE_PRIVATE)
}
