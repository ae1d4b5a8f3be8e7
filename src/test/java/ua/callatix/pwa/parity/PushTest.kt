/*
 * Checks native push. Through packets, the page binds an installation, asks for a token and stops
 * push, while NativeMessagingService handles incoming messages and new tokens. bound() starts a
 * signed-in backend fixture that holds the server's intents and saves the binding; the After hook
 * stops that backend. For an intent message the service fetches the payload, shows it unless it
 * has expired, and sends receipts. A new token is registered for both widget sync and
 * notifications, and a widget-sync message bumps the WidgetSyncLedger generation.
 */
package ua.callatix.pwa.parity

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import ua.callatix.widget.CompactWidget

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Grants the notification permission up front, so posting notifications is not blocked.
     */
    private val context = RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Set only by bound(); tests that need no server leave it null, and the After hook then skips
     * it.
     */
    private var backend: Backend? = null
    /**
     * The intent id used both in the payload and in the message data, so the service's fetch can
     * be matched to the server's intent.
     */
    private val intent = "9a1c3e5f-0b2d-4f6a-8c7e-1d3f5a7b9c0e"

    @After fun stop() { backend?.stop() }

    private fun bind() = JSONObject().put("owner", Fixtures.OWNER).put("installationId", Fixtures.INSTALLATION).put("credential", Fixtures.CREDENTIAL)

    /**
     * One server intent for this installation, whose payload opens HOME on a fixed day and expires
     * at the given instant.
     */
    private fun payload(expires: Instant) = JSONArray().put(JSONObject().put("id", intent).put("installation", Fixtures.INSTALLATION)
        .put("payload", JSONObject().put("profileId", Fixtures.HOME).put("date", "2026-12-19").put("expiresAt", expires.toString())
            .put("title", "⚡ Дім: відключення").put("body", "Завтра з 10:00 до 12:00").put("kind", "change")))

    private fun service() = Robolectric.buildService(NativeMessagingService::class.java).create().get()

    @Test
    fun thePageBindsAsksForATokenAndStopsPush() {
        val page = Page()
        // A credential as short as "ni_short" is refused with "error"; the full binding then
        // answers "bound".
        assertEquals("error", page.request("callatix-native/push-bind", bind().put("credential", "ni_short")).getString("status"))
        assertEquals("bound", page.request("callatix-native/push-bind", bind()).getString("status"))
        val status = page.request("callatix-native/push-status", JSONObject().put("owner", Fixtures.OWNER)).getJSONObject("details")
        assertEquals(true, status.getBoolean("enabled"))
        assertEquals(Fixtures.INSTALLATION, status.getString("installationId"))
        // Sets the token the fixture's messaging returns; the token request then echoes it in its
        // details.
        Fixtures.fcmToken(context, "fcm-token-1")
        val token = page.request("callatix-native/push-token")
        assertEquals("fcm-token-1", token.getJSONObject("details").getString("token"))
        // Posts a notification on the app's channel so that push-stop with clear has something to
        // remove.
        context.getSystemService(NotificationManager::class.java)!!.notify(1, Notification.Builder(context, NativePush.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_change).setContentTitle("Дім").build())
        assertEquals("stopped", page.request("callatix-native/push-stop", JSONObject().put("clear", true)).getString("status"))
        assertNull(NativePush.binding(context))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun withoutGoogleServicesTheTokenRequestFailsWithItsCode() {
        val page = Page()
        page.request("callatix-native/push-bind", bind())
        val reply = page.request("callatix-native/push-token")
        assertEquals("error", reply.getString("status"))
        assertEquals("registration_failed", reply.getJSONObject("details").getString("code"))
    }

    /** A bound installation, signed in, with the backend replacement holding [intents]. */
    private fun bound(intents: JSONArray) {
        backend = Fixtures.signIn(context, Fixtures.data(intents = intents))
        // The save must succeed, or the tests would run without a binding.
        assertTrue(NativePush.save(context, bind()))
    }

    @Test
    fun aMessageForAnIntentShowsTheServersNotificationAndReportsIt() {
        // Expires an hour from now, so the payload is still shown.
        bound(payload(Instant.now().plusSeconds(3600)))
        service().onMessageReceived(RemoteMessage(Bundle().apply { putString("intentId", intent) }))
        // Waits on the named notification work for this intent before reading what was shown.
        Fixtures.await(context, "native-notification-$intent")
        val shown = notifications.allNotifications.single()
        // The payload's title starts with an emoji; the shown title does not.
        assertEquals("Дім: відключення", shown.extras.getString("android.title"))
        assertEquals("Завтра з 10:00 до 12:00", shown.extras.getString("android.text"))
        // Tapping the notification opens EmbeddedPwaActivity with the payload's profile and date
        // as extras.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(EmbeddedPwaActivity::class.java.name, open.component?.className)
        assertEquals(Fixtures.HOME, open.getStringExtra("profile"))
        assertEquals("2026-12-19", open.getStringExtra("date"))
        // Two receipts are sent, in order: received, then displayed.
        assertEquals(listOf("$intent:received", "$intent:displayed"), backend!!.receipts)
    }

    @Test
    fun anExpiredPayloadShowsNothing() {
        // Expired a minute ago, so nothing is shown and only the "received" receipt is sent.
        bound(payload(Instant.now().minusSeconds(60)))
        service().onMessageReceived(RemoteMessage(Bundle().apply { putString("intentId", intent) }))
        Fixtures.await(context, "native-notification-$intent")
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(listOf("$intent:received"), backend!!.receipts)
    }

    @Test
    fun aNewTokenRegistersForWidgetSyncAndNotificationsAndTheSyncMessageRefreshesWidgets() {
        bound(JSONArray())
        Fixtures.place(context, CompactWidget::class.java)
        // Waits for the placed widget's immediate refresh before the token changes.
        Fixtures.await(context, "widget-immediate")
        Fixtures.fcmToken(context, "fcm-token-2")
        service().onNewToken("fcm-token-2")
        Fixtures.await(context, "widget-push-registration")
        Fixtures.await(context, "native-notification-token")
        // Exactly one widget registration must exist and carry the new token, and the same token
        // must be stored under the installation for notifications.
        val registration = backend!!.registrations.entries.single()
        assertEquals("fcm-token-2", registration.value.getString("token"))
        assertEquals("fcm-token-2", backend!!.tokens[Fixtures.INSTALLATION])
        // The server's widget-sync message for that installation asks for a refresh.
        val demand = WidgetSyncLedger.read(context).generation
        // The message names the registered installation and its scope; handling it raises the
        // generation by exactly one.
        service().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("widgetSync", "1")
            putString("widgetInstallation", registration.key)
            putString("widgetScope", registration.value.getString("scope"))
            putString("widgetRevision", "1")
        }))
        assertEquals(demand + 1, WidgetSyncLedger.read(context).generation)
    }
}
