/*
 * Records widget logouts in the private widget_logout store and acts on them in later calls.
 * accountDeleted and completed first check that the expected owner matches the current ticket or
 * account scope. They then clear widget state, disable providers and set the awaitingAddress gate;
 * accountDeleted also keeps a SHA-256 digest of the erased lease so that acceptsLease can turn it
 * away. Once a frame with rows arrives, restoreForRows enables the free-tier providers again and
 * drops the gate, and needsFrame reports a ticket that exists while the gate is still set.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import java.security.MessageDigest

internal object WidgetLogout {
  /**
   * Lowercase hex of the SHA-256 digest, always 64 characters; Kotlin's toByteArray encodes the
   * string as UTF-8.
   */
  private fun hash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
      .joinToString("") { byte -> "%02x".format(byte) }

  private fun store(c: Context): SharedPreferences =
    c.getSharedPreferences("widget_logout", Context.MODE_PRIVATE)

  /**
   * True unless a tombstone digest exists and equals this lease's digest, so with no tombstone
   * every lease passes.
   */
  fun acceptsLease(c: Context, lease: String): Boolean =
    store(c).getString("erasedLease", null) != hash(lease)

  // Stores a tombstone with the digest of the erased lease, then clears the
  // widget state of the account and disables every widget provider.
  fun accountDeleted(c: Context, expectedOwner: String?): Boolean {
    val profile = WidgetCache.profileId(expectedOwner) ?: return false
    val scope = NativeAccountScope.current(c)
    val ticket = WidgetCache.ticket(c)
    // The known owner is the ticket's, else the scope's, and it must equal profile; when there is
    // no known owner at all, the call goes on.
    if (ticket?.owner ?: scope?.owner != null && ticket?.owner ?: scope?.owner != profile) return false
    // With neither scope nor ticket, the account counts as guest when legacy data is allowed and
    // the old stored account is blank or equals this profile.
    val inheritedGuest = scope == null && ticket == null && NativeAccountScope.legacyAllowed(c) &&
      (
        c.getSharedPreferences("callatix_private", Context.MODE_PRIVATE)
          .getString("account", null)
          .let { it.isNullOrBlank() || it == profile }
        )
    val guest = scope?.mode == "guest" || inheritedGuest
    if (!LegacyAddresses.accountDeleted(c, profile, guest)) return false
    val tombstone = store(c).edit().putBoolean("awaitingAddress", true)
    ticket?.let { tombstone.putString("erasedLease", hash(it.lease)) }
    // A failed commit stops the call before any state is cleared, so no reset runs without its
    // tombstone.
    if (!tombstone.commit()) return false
    if (!WidgetCache.resetForAccount(c) || !NativeAccountScope.accountDeleted(c)) return false
    // Each store is cleared with a synchronous commit; the first failure returns false and leaves
    // the later stores untouched.
    listOf(
      "compact_widget_profiles",
      "android_widget_pages",
      "widget_access_render",
      "widget_refresh_status",
      "widget_sync_v1",
      "widget_background_push_v1",
    ).forEach { name ->
      if (!c.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) {
        return false
      }
    }
    // Providers stay disabled until rows for a new address arrive.
    WidgetChoice.entries.forEach { choice ->
      c.packageManager.setComponentEnabledSetting(
        choice.component(c), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP,
      )
    }
    return true
  }

  fun awaitingAddress(c: Context): Boolean = store(c).getBoolean("awaitingAddress", false)

  // Returns false for a session of another owner or when the gate can't be
  // stored. Providers are disabled only when the reset left no rows.
  fun completed(c: Context, expectedOwner: String?): Boolean {
    val profile = WidgetCache.profileId(expectedOwner) ?: return false
    val owner = WidgetCache.ticket(c)?.owner ?: NativeAccountScope.current(c)?.owner
    if (owner != null && owner != profile) return false
    // The reset's result is not checked; whether any rows remain decides whether the gate is set.
    WidgetCache.resetForAccount(c)
    val cleared = WidgetCache.frame(c).rows.isEmpty()
    if (cleared) {
      if (!store(c).edit().putBoolean("awaitingAddress", true).commit()) return false
      WidgetChoice.entries.forEach { choice ->
        runCatching {
          c.packageManager.setComponentEnabledSetting(
            choice.component(c), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP,
          )
        }
      }
    }
    return true
  }

  fun needsFrame(c: Context): Boolean = awaitingAddress(c) && WidgetCache.ticket(c) != null

  fun restoreForRows(c: Context, frame: WidgetCache.Frame) {
    if (!awaitingAddress(c) || frame.rows.isEmpty()) return
    // Only free-tier providers come back, and the gate is removed after them.
    WidgetChoice.entries.filter { it.tier == WidgetTier.FREE }.forEach { choice ->
      c.packageManager.setComponentEnabledSetting(
        choice.component(c), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP,
      )
    }
    store(c).edit().remove("awaitingAddress").commit()
  }
}
