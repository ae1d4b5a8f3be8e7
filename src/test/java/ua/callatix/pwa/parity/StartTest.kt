package ua.callatix.pwa.parity

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheWebAppAtStartUrl() {
        val launcher = Robolectric.buildActivity(PwaActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(EmbeddedPwaActivity::class.java.name, next.component?.className)
        val activity = Robolectric.buildActivity(EmbeddedPwaActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("https://localhost/app/", shadowOf(activity.web).lastLoadedUrl)
    }
}
