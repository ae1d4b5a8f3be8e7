/*
 * Loads a fixed-size scene image from assets on first use and keeps it for the process, using
 * double-checked locking over a volatile field.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Emergency scene bitmap, decoded once from assets and cached.
 */
internal object EmergencyScene {
    private const val SIZE = 384
    @Volatile private var cached: Bitmap? = null

    fun get(context: Context): Bitmap = cached ?: synchronized(this) {
        cached ?: context.assets.open("callatix-emergency-scene-$SIZE-q88.webp").use { input ->
            requireNotNull(
                BitmapFactory.decodeStream(
                    input,
                    null,
                    BitmapFactory.Options().apply { inScaled = false }
                )
            )
        }.also {
            // A failed decode or any size other than SIZE by SIZE throws, and nothing is cached.
            require(it.width == SIZE && it.height == SIZE)
            cached = it
        }
    }
}
