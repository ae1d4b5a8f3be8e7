/*
 * Drives the embedded web screen through the Page fixture and checks how it answers the web app's
 * packets and its own screen events. Most tests send a JSON packet with a "type" through
 * page.send, which returns the packets sent back, or through page.request, which returns one reply
 * read by its "status". Some tests then read shared state directly: shared preferences,
 * WidgetCache, NativePush and WidgetSyncLedger. Tests that need a server start a backend fixture
 * and stop it in a finally block. Other tests call the WebView clients, the back dispatcher or the
 * lifecycle controller to act as the platform would.
 */
package ua.callatix.pwa.parity

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ua.callatix.widget.CompactWidget
import ua.callatix.widget.LightThemeColors

/** The page's packets and the screen's own jobs, as the web app reaches them. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * The Robolectric application, shared by the activities under test and by the preference and
     * cache reads in the assertions.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Builds the bare packet body; put returns the same object, so tests chain their own fields
     * onto it.
     */
    private fun packet(type: String) = JSONObject().put("type", type)

    @Test
    fun aWidgetOpenIntentLoadsTheAppAtItsProfileAndDate() {
        // An open intent with the HomeWidgets.OPEN action and profile and date extras; the
        // assertion expects both extras copied, in that order, into the query of the loaded app
        // address.
        val open = Intent(context, EmbeddedPwaActivity::class.java).setAction(HomeWidgets.OPEN)
            .putExtra("profile", Fixtures.HOME).putExtra("date", "2026-12-19")
        assertEquals("https://localhost/app/?profile=${Fixtures.HOME}&date=2026-12-19", Page(open).web.lastLoadedUrl)
    }

    @Test
    fun aPacketWithAnotherNonceOrBrokenJsonIsDropped() {
        val page = Page()
        // The first packet is well formed but carries the wrong nonce, and the second has the
        // right nonce but no type; neither may produce any reply packet.
        assertTrue(page.send(packet("callatix-native/widget-access-refresh").put("id", "1"), nonce = "other").isEmpty())
        assertTrue(page.send(JSONObject().put("id", "1"), nonce = page.nonce).isEmpty())
        // Posts raw text that is not JSON on the second port of the newest port pair, then idles
        // the main looper so it is delivered before the next check.
        page.web.createdPorts.last()[1].postMessage(android.webkit.WebMessage("{not json"))
        ShadowLooper.idleMainLooper()
        // A normal request afterwards still answers "queued", so the dropped packets left the
        // channel working.
        assertEquals("queued", page.request("callatix-native/widget-access-refresh").getString("status"))
    }

    @Test
    fun theThemeRecoloursTheScreenAndIsKept() {
        val page = Page()
        page.send(packet("callatix-native/theme").put("theme", "light"))
        // The choice is written under "light" in the "callatix-appearance" preferences so it
        // outlives the page, and the window background switches to the light page colour at once.
        assertTrue(context.getSharedPreferences("callatix-appearance", 0).getBoolean("light", false))
        assertEquals(LightThemeColors.PAGE, (page.activity.window.decorView.background as ColorDrawable).color)
    }

    @Test
    fun sharingOpensAChooserWithTheText() {
        val page = Page()
        // A share request answers "shared" and must start a chooser whose wrapped intent carries
        // the text in EXTRA_TEXT.
        assertEquals("shared", page.request("callatix-native/share", JSONObject().put("text", "Графік на завтра")).getString("status"))
        val chooser = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Графік на завтра", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun accountDeletionAndSignOutClearTheWidgetStateOfThatAccountOnly() {
        // signIn returns a running backend, which the finally block stops even when an assertion
        // fails.
        val backend = Fixtures.signIn(context)
        try {
            // Saves a push binding for the OWNER account so the deletion has something to remove.
            NativePush.save(context, JSONObject().put("owner", Fixtures.OWNER).put("installationId", Fixtures.INSTALLATION)
                .put("credential", Fixtures.CREDENTIAL))
            val page = Page()
            // A deletion naming another owner (HOME) answers "stale"; the next request names OWNER
            // and clears the ticket, the push binding and the cached rows.
            assertEquals("stale", page.request("callatix-native/account-deleted", JSONObject().put("owner", Fixtures.HOME)).getString("status"))
            assertEquals("cleared", page.request("callatix-native/account-deleted", JSONObject().put("owner", Fixtures.OWNER)).getString("status"))
            assertNull(WidgetCache.ticket(context))
            assertNull(NativePush.binding(context))
            assertTrue(WidgetCache.frame(context).rows.isEmpty())
            // Signing the same owner out afterwards still answers "cleared", although its state is
            // already gone.
            assertEquals("cleared", page.request("callatix-native/widgets-signed-out", JSONObject().put("owner", Fixtures.OWNER)).getString("status"))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun theLeaseIsClearedByThePage() {
        val page = Page()
        // The sync packet stores a ticket whose lease equals Fixtures.LEASE; the clear packet must
        // then remove the whole ticket.
        page.send(Fixtures.sync())
        assertEquals(Fixtures.LEASE, WidgetCache.ticket(context)?.lease)
        page.send(packet("callatix-widget/clear"))
        assertNull(WidgetCache.ticket(context))
    }

    @Test
    fun theOldAppsAddressesAreOfferedChosenRenamedDeletedAndScheduled() {
        val backend = Fixtures.backend(Fixtures.data())
        try {
            // A server reference for an address. It is written into the first address of the first
            // backend account and given to the HOME profile only, so only that profile can be
            // matched to the server.
            val ref = JSONObject().put("department", "kyiv").put("cityId", "1").put("streetId", "2").put("house", "1")
            backend.data.writeText(JSONObject(backend.data.readText()).apply {
                getJSONArray("accounts").getJSONObject(0).getJSONArray("addresses").getJSONObject(0).put("ref", ref)
            }.toString())
            // Seeds the old app's profile list with HOME, which has the reference, and COTTAGE,
            // which has none; commit writes before the page starts reading.
            context.getSharedPreferences("callatix_profiles", 0).edit().putString("profiles", JSONArray()
                .put(JSONObject().put("id", Fixtures.HOME).put("name", "Дім").put("address", "вул. Січових Стрільців, 1").put("dictionary", ref))
                .put(JSONObject().put("id", Fixtures.COTTAGE).put("name", "Дача").put("address", "вул. Лісова, 7"))
                .toString()).commit()
            val page = Page()
            // legacy-ready must answer with exactly one legacy-addresses packet that lists both
            // old profiles.
            val offered = page.send(packet("callatix-widget/legacy-ready")).single()
            assertEquals("callatix-widget/legacy-addresses", offered.getString("type"))
            assertEquals(2, offered.getJSONArray("profiles").length())
            page.send(packet("callatix-widget/legacy-rename").put("id", Fixtures.HOME).put("name", "Квартира"))
            page.send(packet("callatix-widget/legacy-delete").put("id", Fixtures.COTTAGE))
            page.send(packet("callatix-widget/legacy-select").put("id", Fixtures.HOME))
            // The selection starts a widget refresh; the test waits on "widget-immediate" so the
            // cache is filled before the second offer and the row check.
            Fixtures.await(context, "widget-immediate")
            val after = page.send(packet("callatix-widget/legacy-ready")).single()
            // After the delete, only HOME is offered, under its new name.
            assertEquals(1, after.getJSONArray("profiles").length())
            assertEquals("Квартира", after.getJSONArray("profiles").getJSONObject(0).getString("name"))
            // The refresh fetched the schedule of the address whose reference the server knows.
            val row = WidgetCache.frame(context).rows.single()
            // The row's first day must be today in NEXT_ZONE.
            assertEquals(LocalDate.now(ua.callatix.widget.next.NEXT_ZONE), row.days.first().date)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun aGuestsPrivateAddressWithNoAccountIsOfferedAsAProfile() {
        // A guest with only a private address stored and no profile list; the offer must still
        // hold one profile labelled with that address.
        context.getSharedPreferences("callatix_private", 0).edit().putString("address", "вул. Садова, 3").commit()
        val offered = Page().send(packet("callatix-widget/legacy-ready")).single()
        assertEquals("вул. Садова, 3", offered.getJSONArray("profiles").getJSONObject(0).getString("label"))
    }

    @Test
    fun signInWithoutACredentialProviderOrAuthTabBrowserAnswersAndIsReported() {
        val backend = Fixtures.backend(Fixtures.data())
        try {
            // Puts a session cookie for the API path into the web view's cookie store before the
            // sign-in requests.
            CookieManager.getInstance().setCookie("https://localhost/api/session", "sid=review")
            val page = Page()
            val challenge = "c".repeat(43)
            // No credential provider exists in the test environment, so the Google request answers
            // "error".
            val google = page.request("callatix-native/google", JSONObject().put("client", "42-abc.apps.googleusercontent.com").put("challenge", challenge))
            assertEquals("error", google.getString("status"))
            // An authorization address whose state is the challenge followed by ".androidtab" and
            // whose redirect points at the local callback.
            val url = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
                .appendQueryParameter("state", "$challenge.androidtab")
                .appendQueryParameter("redirect_uri", "https://localhost/api/v1/identity/google/callback")
                .appendQueryParameter("response_type", "code").build()
            // No browser supports Auth Tab here, so this path answers "unavailable".
            assertEquals("unavailable", page.request("callatix-native/google-auth-tab", JSONObject().put("url", url).put("challenge", challenge)).getString("status"))
            // Polls up to 200 times at 10 ms, about two seconds, because the two failure reports
            // may reach the backend after the requests have returned.
            repeat(200) { if (backend.identities.size < 2) Thread.sleep(10) }
            // Each failure is reported once, in order, named by its transport; the next check
            // requires that the challenge text appears in neither report.
            assertEquals(listOf("credential_manager", "auth_tab"), backend.identities.map { it.getString("transport") })
            assertFalse(backend.identities.any { challenge in it.toString() })
        } finally {
            backend.stop()
        }
    }

    @Test
    fun sensorSetupIsUnavailableInThisBuild() {
        val page = Page()
        // Even with a qr object present, this build answers "unavailable".
        assertEquals("unavailable", page.request("callatix-native/sensor-setup", JSONObject().put("qr", JSONObject())).getString("status"))
    }

    @Test
    fun theCameraIsGrantedToTheAppsPageOnceThePermissionIs() {
        val page = Page()
        var granted: Array<String>? = null
        // A hand-made request for video capture from the app's own origin that records the
        // resources it is granted.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://localhost")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() = Unit
        }
        // The chrome client must first ask the activity for the camera permission with request
        // code 101, before granting anything to the page.
        page.web.webChromeClient.onPermissionRequest(request)
        assertEquals(101, shadowOf(page.activity).lastRequestedPermission.requestCode)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // 0 is PackageManager.PERMISSION_GRANTED; once this result arrives, the pending web
        // request is granted exactly the video-capture resource.
        page.activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())
    }

    @Test
    fun backGoesToThePageFirstThenToItsHistory() {
        val page = Page()
        // The web view reports that it has history, so goBack would be possible.
        page.web.setCanGoBack(true)
        page.activity.onBackPressedDispatcher.onBackPressed()
        // Each back press evaluates JavaScript; an answer of "true" means the page handled the
        // back itself, so the web view must not go back.
        page.web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, page.web.goBackInvocations)
        page.activity.onBackPressedDispatcher.onBackPressed()
        // An answer of "false" leaves the back to the web view, which then goes back once.
        page.web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, page.web.goBackInvocations)
    }

    @Test
    fun aFailedLoadShowsTheRecoveryScreenWhoseRetryLoadsAgain() {
        val page = Page()
        val start = Uri.parse("https://localhost/app/")
        // Marks the main-frame start so that the host-lookup error that follows belongs to the
        // current load.
        page.web.webViewClient.onPageStarted(page.activity.web, start.toString(), null)
        page.web.webViewClient.onReceivedError(page.activity.web, object : WebResourceRequest {
            override fun getUrl() = start
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // The error must show the view tagged "document_recovery" and make the web view INVISIBLE.
        val recovery = page.activity.window.decorView.findViewWithTag<View>("document_recovery")
        assertEquals(View.VISIBLE, recovery.visibility)
        assertEquals(View.INVISIBLE, page.activity.web.visibility)
        // Loads a different page first, so the last loaded URL can only match the start address
        // again if the retry really reloads it.
        page.activity.web.loadUrl("about:blank")
        recovery.findViewWithTag<View>("document_retry").performClick()
        assertEquals(start.toString(), page.web.lastLoadedUrl)
    }

    @Test
    fun returningToTheAppAsksForAWidgetRefresh() {
        // A compact widget is placed so that returning to the app has a widget to refresh; the
        // generation is read after placing it.
        Fixtures.place(context, CompactWidget::class.java)
        val before = WidgetSyncLedger.read(context).generation
        Page().controller.pause().resume()
        // Pausing and resuming must raise the ledger generation by at least two.
        assertTrue(WidgetSyncLedger.read(context).generation > before + 1)
    }
}
