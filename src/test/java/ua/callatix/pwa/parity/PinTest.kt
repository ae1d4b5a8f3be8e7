/*
 * Checks widget pinning. A link from the page opens WidgetPinActivity with a callatix-widget
 * address, the picker dialog's choice starts that activity again with the chosen kind, and the
 * platform callback completes the pin. The shadow AppWidgetManager is set up to support pin
 * requests. The helpers give the activity window focus and idle the main looper, so posted and
 * delayed work finishes before any assertion. Other tests cover a Pro widget refused to an unpaid
 * account, links with no kind or an unknown kind, the launcher's configure path and provider
 * previews.
 */
package ua.callatix.pwa.parity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import android.animation.ValueAnimator
import ua.callatix.widget.CallatixWidget
import ua.callatix.widget.CompactWidget

@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Without this the shadow manager reports that pinning is unsupported.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context)).apply { setRequestPinAppWidgetSupported(true) }

    /**
     * Returns whether the app took over the web view's navigation to this link.
     */
    private fun follow(page: Page, link: String) = Fixtures.navigate(page.activity.web, link)

    private fun pin(intent: Intent): Activity =
        Robolectric.buildActivity(WidgetPinActivity::class.java, intent).setup().windowFocusChanged(true).get()
            .also { ShadowLooper.idleMainLooper() }

    private fun click(root: View, tag: String) {
        root.findViewWithTag<View>(tag).performClick()
        // Advances the main looper clock by a second, so work delayed after a click also runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun thePagesLinkOpensThePickerWhoseChoiceIsPinnedAndCompletedByTheCallback() {
        // With the device's animations off the picker changes pages at once.
        ValueAnimator.setDurationScale(0f)
        val page = Page()
        // The intent: link is taken over and turned into a callatix-widget address that keeps the
        // theme query.
        assertTrue(follow(page, "intent://pin/pick?theme=light#Intent;scheme=callatix-widget;end"))
        val picker = shadowOf(page.activity).nextStartedActivity
        assertEquals("callatix-widget://pin/pick?theme=light", picker.dataString)
        pin(picker)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // Each navigation control in the dialog must pass Fixtures.fitsWhole.
        for (tag in listOf("widget_picker_close", "widget_picker_previous", "widget_picker_next")) {
            assertTrue(tag, Fixtures.fitsWhole(dialog, tag))
        }
        // Next moves from the first kind to the status kind, which Add then pins.
        click(dialog, "widget_picker_next")
        click(dialog, "widget_picker_add")
        val chosen = shadowOf(context).nextStartedActivity
        assertEquals("callatix-widget://pin/status?theme=light", chosen.dataString)
        pin(chosen)
        assertEquals("Віджет додано", ShadowToast.getTextOfLatestToast())
        // After the callback, the status gate must have no pending pin left.
        assertFalse(WidgetPinActivity.gate("status").hasPending())
        assertEquals(1, AppWidgetManager.getInstance(context).getAppWidgetIds(CompactWidgets.component(context, CompactWidgets.Kind.STATUS)).size)
    }

    @Test
    fun aProWidgetIsRefusedToAnUnpaidAccountWithItsMessage() {
        val backend = Fixtures.signIn(context)
        try {
            // The backend's account has no Pro, so the detailed widget's pin intent must show the
            // "Потрібен Pro" toast and bind no widget.
            pin(WidgetChoice.DETAILED.pinIntent(context, false))
            assertEquals("Потрібен Pro", ShadowToast.getTextOfLatestToast())
            assertEquals(0, AppWidgetManager.getInstance(context).getAppWidgetIds(HomeWidgets.component(context, true)).size)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun anEmptyOrUnknownKindStartsNothing() {
        val page = Page()
        // A page link with an unknown kind is still taken over, yet it starts no activity.
        assertTrue(follow(page, "intent://pin/nothing#Intent;scheme=callatix-widget;end"))
        assertNull(shadowOf(page.activity).nextStartedActivity)
        for (link in listOf("callatix-widget://pin/", "callatix-widget://pin/nothing")) {
            // An empty kind and an unknown kind both make the pin activity finish at once, with no
            // toast.
            val activity = pin(Intent(context, WidgetPinActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)))
            assertTrue(activity.isFinishing)
            assertNull(ShadowToast.getLatestToast())
        }
    }

    @Test
    fun placementFromTheLaunchersPickerIsConfirmedForAFreeWidgetAndCancelledForAProOne() {
        // Binds the id to the given provider, runs the configure activity on it and returns the
        // result code it set.
        fun configure(provider: Class<*>, id: Int): Int {
            widgets.bindAppWidgetId(id, android.content.ComponentName(context, provider))
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            return shadowOf(Robolectric.buildActivity(WidgetConfigureActivity::class.java, intent).setup().get()).resultCode
        }
        assertEquals(Activity.RESULT_OK, configure(CompactWidget::class.java, 1))
        assertEquals(Activity.RESULT_CANCELED, configure(CallatixWidget::class.java, 2))
    }

    @Test
    fun theAppHandsEachProviderItsPreview() {
        // Creating a page is the only step before the check, so the dial provider's preview must
        // be set by then.
        Page()
        val preview = AppWidgetManager.getInstance(context).getWidgetPreview(
            HomeWidgets.dialComponent(context),
            Process.myUserHandle(),
            AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN or AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD,
        )
        assertNotNull(preview)
        assertEquals(R.layout.widget_preview, preview!!.layoutId)
    }
}
