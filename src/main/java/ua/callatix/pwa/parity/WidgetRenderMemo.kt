/*
 * Remembers, per widget id, a SHA-256 fingerprint of the last inputs it was rendered with, so a
 * redraw can be skipped when nothing changed. A caller builds the fingerprint with key, checks it
 * with unchanged and records it with sent after delivery; forget drops an id.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.os.Bundle
import java.security.MessageDigest

internal object WidgetRenderMemo {
    /**
     * The map is access-ordered and capped at 64 entries, so the least recently used id is evicted
     * and then counts as changed.
     */
    private val delivered = object : LinkedHashMap<Int, String>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, String>?) = size > 64
    }

    @Synchronized
    fun forget(id: Int) {
        delivered.remove(id)
    }

    @Synchronized
    fun unchanged(id: Int, key: String): Boolean = delivered[id] == key

    @Synchronized
    fun sent(id: Int, key: String) {
        delivered[id] = key
    }

    fun key(
        c: Context,
        options: Bundle,
        vararg values: Any?,
    ): String {
        val configuration = c.resources.configuration
        val metrics = c.resources.displayMetrics
        // Option keys are sorted so that the bundle's iteration order cannot alter the hash.
        val option = options.keySet().sorted().map { key ->
            key to options.get(key).toString()
        }
        return listOf(
            configuration.toString(),
            metrics.widthPixels,
            metrics.heightPixels,
            option,
            *values,
        ).let { material ->
            MessageDigest.getInstance("SHA-256")
                .digest(material.toString().toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }
    }
}
