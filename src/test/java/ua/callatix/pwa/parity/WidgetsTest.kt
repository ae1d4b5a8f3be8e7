/*
 * Runs the home-screen widgets under Robolectric against a signed-in account, and checks what each
 * widget kind draws and what tapping it does. Each test signs in an unpaid or a paid account,
 * places a widget and reads its text through the shadow AppWidgetManager; it keeps the returned
 * backend so that stop can shut it down. Taps run the main looper afterwards, so the broadcasts
 * and redraws they trigger have finished before a test reads the view again.
 */
package ua.callatix.pwa.parity

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.Backend
import ua.callatix.widget.CallatixWidget
import ua.callatix.widget.CompactWidget
import ua.callatix.widget.next.NEXT_ZONE
import ua.callatix.widget.next.clock

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Holds the backend of the current test; it is null until a test signs in.
     */
    private var backend: Backend? = null
    private val now = System.currentTimeMillis()
    private val unpaid = Fixtures.data(now = now)
    /**
     * Pro lasts 30 days, which is 30 × 86,400,000 = 2,592,000,000 ms after now.
     */
    private val paid = Fixtures.data(proUntil = now + 30 * 86_400_000L, now = now)

    /**
     * Runs after every test, so the server is stopped even when an assertion fails.
     */
    @After fun stop() { backend?.stop() }

    private fun text(id: Int) = Fixtures.texts(widgets.getViewFor(id))
    private fun tap(id: Int, view: Int) {
        widgets.getViewFor(id).findViewById<View>(view).performClick()
        // Without idling the looper, the view read next would still show the state from before the
        // click.
        ShadowLooper.idleMainLooper()
    }
    /**
     * restoration(90) is now plus 90 minutes, which matches the "1 год 30 хв" countdown that the
     * tests expect.
     */
    private fun restoration(minutes: Long) = Instant.ofEpochMilli(now + minutes * Fixtures.MINUTE)

    @Test
    fun compactShowsTheActiveAddressWithItsOutageAndCountdown() {
        backend = Fixtures.signIn(context, unpaid)
        val text = text(Fixtures.place(context, CompactWidget::class.java))
        assertTrue(text, "Дім" in text && "Світла немає" in text && "До відновлення 1 год 30 хв" in text)
        assertTrue(text, "світло о ${restoration(90).clock()}" in text)
    }

    @Test
    fun tappingTheCompactWidgetOpensTheAppAtItsAddressAndDate() {
        backend = Fixtures.signIn(context, unpaid)
        val id = Fixtures.place(context, CompactWidget::class.java)
        tap(id, R.id.widget_root)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(EmbeddedPwaActivity::class.java.name, opened.component?.className)
        assertEquals(HomeWidgets.OPEN, opened.action)
        assertEquals(Fixtures.HOME, opened.getStringExtra("profile"))
        // The date extra is today's date in NEXT_ZONE, so it can differ from the JVM's own local
        // date near midnight.
        assertEquals(Instant.now().atZone(NEXT_ZONE).toLocalDate().toString(), opened.getStringExtra("date"))
    }

    @Test
    fun detailedIsLockedForAnUnpaidAccountAndListsEveryAddressForPro() {
        backend = Fixtures.signIn(context, unpaid)
        val locked = Fixtures.place(context, CallatixWidget::class.java, 2)
        assertTrue(text(locked), "Потрібен Pro" in text(locked))
        // Stops the unpaid account's backend before the second sign-in, which starts one for the
        // paid account.
        backend!!.stop()
        backend = Fixtures.signIn(context, paid)
        val id = Fixtures.place(context, CallatixWidget::class.java)
        val text = text(id)
        assertTrue(text, "Мої адреси · 2" in text && "Дім" in text && "Дача" in text && "ϟ 5.2" in text)
        assertTrue(text, "Світла немає · світло о ${restoration(90).clock()} · До відновлення 1 год 30 хв" in text)
        assertTrue(text, "Світло є · Відключення завтра о ${restoration(24 * 60L).clock()}" in text)
    }

    @Test
    fun dialPagesToTheNextAddress() {
        backend = Fixtures.signIn(context, paid)
        val id = Fixtures.place(context, DialWidget::class.java)
        assertTrue(text(id), text(id).startsWith("Дім"))
        // Both paging buttons must fit whole inside the dial's view before the tap is meaningful.
        assertTrue(Fixtures.fitsWhole(widgets.getViewFor(id), R.id.dial_previous) && Fixtures.fitsWhole(widgets.getViewFor(id), R.id.dial_next))
        tap(id, R.id.dial_next)
        assertTrue(text(id), text(id).startsWith("Дача"))
    }

    @Test
    fun donateKindsAreLockedForAnUnpaidAccountWhileStatusDrawsItsAddress() {
        backend = Fixtures.signIn(context, unpaid)
        for (kind in listOf(EventsWidget::class.java, MiniWidget::class.java)) {
            // Donate kinds are created directly with the preview layout rather than placed through
            // Fixtures.
            val text = text(widgets.createWidget(kind, R.layout.widget_preview))
            assertTrue(text, "Потрібен donate" in text)
        }
        val status = text(Fixtures.place(context, StatusWidget::class.java))
        assertTrue(status, status.startsWith("Дім") && "Світла немає" in status && "До відновлення 1 год 30 хв" in status)
    }

    @Test
    fun theMinuteTickRedrawsFromTheCache() {
        backend = Fixtures.signIn(context, unpaid)
        val id = Fixtures.place(context, CompactWidget::class.java)
        Fixtures.await(context, "widget-immediate")
        // Clears the cached frame, so anything drawn after this point can only come from the
        // emptied cache.
        WidgetCache.resetForAccount(context)
        assertTrue(text(id), "Дім" in text(id))
        context.sendBroadcast(Intent(HomeWidgets.TICK).setComponent(HomeWidgets.component(context, true)))
        ShadowLooper.idleMainLooper()
        // The address name is gone, which shows that the tick redrew from the reset cache and did
        // not keep the old view.
        assertFalse(text(id), "Дім" in text(id))
    }
}
