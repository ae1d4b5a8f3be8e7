/*
 * The app's start: the launcher activity under Robolectric, with the backend replacement running
 * beside it on stubs/backend-data.json. It prints what the screen shows; the README's start
 * command runs it.
 */
package ua.callatix.pwa.parity

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheWebAppAtStartUrl() {
        val backend = Backend(File("stubs/backend-data.json"))
        try {
            val launcher = Robolectric.buildActivity(PwaActivity::class.java).setup().get()
            val next = shadowOf(launcher).nextStartedActivity
            val activity = Robolectric.buildActivity(EmbeddedPwaActivity::class.java, next).setup().get()
            ShadowLooper.idleMainLooper()
            val url = shadowOf(activity.web).lastLoadedUrl
            println("Screen: ${activity.javaClass.simpleName}, its WebView on $url")
            assertEquals("https://localhost/app/", url)
        } finally {
            backend.stop()
        }
    }
}
