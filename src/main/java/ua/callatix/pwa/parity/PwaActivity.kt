/*
 * Trampoline activity that starts EmbeddedPwaActivity and finishes at once, so it never shows
 * content of its own.
 */
package ua.callatix.pwa.parity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

internal class PwaActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forwards to the embedded PWA; a widget launch keeps its action and profile/date extras.
        startActivity(Intent(this, EmbeddedPwaActivity::class.java).apply {
            // Any other launch passes no action and no extras to the embedded activity.
            if (intent.action == "ua.callatix.pwa.parity.WIDGET_OPEN") {
                action = intent.action
                putExtra("profile", intent.getStringExtra("profile"))
                putExtra("date", intent.getStringExtra("date"))
            }
        })
        finish()
    }
}
