/*
 * Checks that the widget's account arrives from the backend replacement. A placed compact widget
 * gets both addresses and its countdown after the page's sync and the immediate refresh, and it
 * follows a later change in the data file. A lease the backend does not know leaves no ticket.
 */
package ua.callatix.pwa.parity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.appwidget.AppWidgetManager
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import ua.callatix.widget.CompactWidget

/** The page's lease and the refresh worker bring the account from the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = Fixtures.backend(Fixtures.data())

    @After fun stop() = backend.stop()

    private fun widget(id: Int) = Fixtures.texts(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id))

    @Test
    fun theLeaseFromThePageBringsTheAccountOntoAFreeWidgetAndFollowsChangedData() {
        val id = Fixtures.place(context, CompactWidget::class.java)
        val page = Page()
        page.send(Fixtures.sync())
        Fixtures.await(context, "widget-immediate")
        assertEquals(listOf("Дім", "Дача"), WidgetCache.frame(context).rows.map { it.name })
        // Home's outage ends 90 minutes from now in the default data, hence 1 hour 30 minutes.
        assertTrue(widget(id), "Світла немає" in widget(id) && "До відновлення 1 год 30 хв" in widget(id))
        // The outage now ends half an hour later in the data.
        backend.data.writeText(Fixtures.data(home = listOf(-30L to 120L)).toString())
        page.request("callatix-native/widget-access-refresh")
        Fixtures.await(context, "widget-immediate")
        // The new end, 120 minutes from now, reads as 2 hours.
        assertTrue(widget(id), "До відновлення 2 год" in widget(id))
    }

    @Test
    fun anUnknownLeaseClearsTheTicket() {
        // This lease has the same shape as the fixtures' lease but other letters, so the backend
        // holds no account for it.
        WidgetCache.receive(context, Fixtures.sync(lease = "sw1." + "z".repeat(120) + "." + "y".repeat(43)))
        WidgetRefresh.request(context, true)
        Fixtures.await(context, "widget-immediate")
        assertNull(WidgetCache.ticket(context))
    }
}
