/*
 * Keeps a verified account identity (owner and mode), two flags that gate legacy widget bindings,
 * and a generation counter in private SharedPreferences. An identity exists only when the owner
 * passes WidgetCache.profileId and the mode is guest, personal or demo. Legacy bindings stay
 * allowed until deletion or a demo session sets a flag. After that, bindingAllowed admits only the
 * stored demo owner. All writes use commit, so they are on disk before the call returns.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.content.SharedPreferences

object NativeAccountScope {
    data class Identity(val owner: String, val mode: String)

    private fun store(c: Context) = c.getSharedPreferences("native_account_scope", Context.MODE_PRIVATE)

    fun identity(owner: String?, mode: String?): Identity? {
        val scopedOwner = WidgetCache.profileId(owner)
        /**
         * Any other mode gives no identity, so current returns null when the stored values are
         * invalid.
         */
        val scopedMode = mode?.takeIf { it in setOf("guest", "personal", "demo") }
        return if (scopedOwner != null && scopedMode != null) Identity(scopedOwner, scopedMode) else null
    }

    fun current(c: Context): Identity? {
        return identity(store(c).getString("owner", null), store(c).getString("mode", null))
    }

    fun legacyAllowed(c: Context): Boolean {
        return !store(c).getBoolean("deletedLegacy", false) &&
            !store(c).getBoolean("suppressLegacy", false)
    }

    fun generation(c: Context): Long = store(c).getLong("generation", 0)

    /**
     * Only a demo identity changes anything here: it turns on suppressLegacy before confirmFrame
     * runs.
     */
    fun stage(c: Context, expected: Identity) {
        if (expected.mode == "demo") {
            store(c).edit().putBoolean("suppressLegacy", true).commit()
        }
    }

    /**
     * A non-demo identity writes suppressLegacy as false, but deletedLegacy is untouched, so
     * legacyAllowed stays false after an account deletion.
     */
    fun confirmFrame(c: Context, verified: Identity) {
        store(c).edit()
            .putString("owner", verified.owner)
            .putString("mode", verified.mode)
            .putBoolean("suppressLegacy", verified.mode == "demo")
            .commit()
    }

    /**
     * After accountDeleted, both flags are set and the owner is gone, so this returns false for
     * every owner until beginDemo stores a demo identity.
     */
    fun bindingAllowed(c: Context, owner: String): Boolean {
        if (legacyAllowed(c)) return true
        val current = current(c)
        return current != null && current.mode == "demo" && current.owner == owner
    }

    /**
     * Returns the commit result. The generation is read before the edit, so 3 becomes 4.
     */
    fun accountDeleted(c: Context): Boolean {
        return store(c).edit()
            .remove("owner")
            .remove("mode")
            .putBoolean("deletedLegacy", true)
            .putBoolean("suppressLegacy", true)
            .putLong("generation", generation(c) + 1)
            .commit()
    }

    fun beginDemo(c: Context, verified: Identity) {
        // require throws IllegalArgumentException for any non-demo identity.
        require(verified.mode == "demo")
        store(c).edit()
            .putString("owner", verified.owner)
            .putString("mode", verified.mode)
            .putBoolean("suppressLegacy", true)
            .putLong("generation", generation(c) + 1)
            .commit()
    }
}
