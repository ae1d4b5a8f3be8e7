/*
 * Checks how the app answers when distributed without a store. Badge and subscription requests
 * report unavailable, offer_changed or account_required. The review access link loads its form and
 * then the app. External links leave for a browser unless blocked, and review opportunities are
 * deferred.
 */
package ua.callatix.pwa.parity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DistributionTest {
    /**
     * An account id of 64 lowercase characters; the last two asserts show that other forms are
     * refused.
     */
    private val account = "e".repeat(64)

    @Test
    fun badgeAndSubscriptionRequestsAnswerAsNoStoreIsThere() {
        val page = Page()
        fun status(type: String, vararg fields: Pair<String, String>) =
            page.request("callatix-native/$type", JSONObject(fields.toMap())).getString("status")
        // Fields shared by both purchase requests, spread into each call after its product id.
        val purchase = arrayOf("obfuscatedAccountId" to account, "packageName" to page.activity.packageName, "quoteId" to "f".repeat(64))
        assertEquals("unavailable", status("badge-product"))
        assertEquals("unavailable", status("badge-restore", "obfuscatedAccountId" to account))
        assertEquals("offer_changed", status("badge-purchase", "productId" to "donate", *purchase))
        assertEquals("unavailable", status("subscription-product"))
        assertEquals("unavailable", status("subscription-restore", "obfuscatedAccountId" to account))
        assertEquals("offer_changed", status("subscription-purchase", "productId" to "pro", *purchase))
        assertEquals("unavailable", status("subscription-manage"))
        // An id of the same length in uppercase, and a two-character id, both get account_required
        // instead of unavailable.
        assertEquals("account_required", status("badge-restore", "obfuscatedAccountId" to "E".repeat(64)))
        assertEquals("account_required", status("subscription-restore", "obfuscatedAccountId" to "42"))
    }

    @Test
    fun theReviewAccessLinkLoadsTheFormThenChecksTheSessionBeforeTheApp() {
        val backend = Fixtures.backend(Fixtures.data())
        try {
            // The same cookie that the fixture account's session holds.
            CookieManager.getInstance().setCookie("https://localhost/api/session", "sid=review")
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/review-access/"))
            val activity = Robolectric.buildActivity(EmbeddedPwaActivity::class.java, link).setup().get()
            val web = shadowOf(activity.web)
            assertEquals("https://localhost/review-access/", web.lastLoadedUrl)
            // Signed in on the form, the page goes on to the app.
            assertTrue(Fixtures.navigate(activity.web, "https://localhost/app/"))
            // Polls up to 200 times, sleeping 10 ms and running the main looper each time, until
            // the loaded URL leaves the form. After that, the remaining iterations return at once.
            repeat(200) {
                if (web.lastLoadedUrl != "https://localhost/review-access/") return@repeat
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
            }
            // After the session check, the app loads with review-login=1 in its query.
            assertEquals("https://localhost/app/?review-login=1", web.lastLoadedUrl)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun externalLinksOpenInTheBrowserUnlessTheDistributionBlocksThem() {
        // A browser that opens this one link, so that no other test sees it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/help")).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } },
        )
        val page = Page()
        // The first link is blocked: navigate reports it handled, yet no activity starts.
        assertTrue(Fixtures.navigate(page.activity.web, "https://monobank.ua/jar/1"))
        assertNull(shadowOf(page.activity).nextStartedActivity)
        assertTrue(Fixtures.navigate(page.activity.web, "https://example.org/help"))
        // The second link resolves to the browser registered above and is started with the same
        // URL.
        assertEquals("https://example.org/help", shadowOf(page.activity).nextStartedActivity.dataString)
    }

    @Test
    fun aReviewOpportunityIsDeferred() {
        val page = Page()
        // Even a request marked safe is answered with deferred.
        assertEquals("deferred", page.request("callatix-native/review-opportunity", JSONObject().put("safe", true)).getString("status"))
    }
}
