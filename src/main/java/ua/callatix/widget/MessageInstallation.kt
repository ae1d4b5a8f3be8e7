/*
 * Lazily creates and stores two per-installation values in separate preference files: a random
 * UUID installation id and a proof made from 32 SecureRandom bytes. Both methods hold the shared
 * companion lock, so concurrent first calls within this process store only one value each.
 */
package ua.callatix.widget

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID

internal class MessageInstallation(context: Context) {
    private val identity = context.getSharedPreferences("callatix_message_identity", Context.MODE_PRIVATE)
    private val activity = context.getSharedPreferences("callatix_activity", Context.MODE_PRIVATE)

    fun id() = synchronized(lock) {
        activity.getString("installation", null) ?: UUID.randomUUID().toString().also {
            check(activity.edit().putString("installation", it).commit())
        }
    }

    @Throws(IOException::class)
    fun proof() = synchronized(lock) {
        identity.getString("proof", null) ?: ByteArray(32).apply {
            SecureRandom().nextBytes(this)
        }.joinToString("") { "%02x".format(it) }.also {
            check(identity.edit().putString("proof", it).commit())
        }
    }

    companion object {
        internal val lock = Any()
    }
}
