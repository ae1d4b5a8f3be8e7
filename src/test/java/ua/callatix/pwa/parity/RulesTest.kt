/*
 * Checks rules that run without the page: widget access decisions from a cached proof, and which
 * Play offers count as the donation badge or the Pro subscription. It also checks when an in-app
 * review may be asked, how push-registration failures are named and retried, and how notification
 * icons, accents and timeouts are chosen. Play Billing ProductDetails objects are built from JSON
 * through their private constructor. Small builders change one field at a time from a valid offer,
 * so each assertion isolates one rule.
 */
package ua.callatix.pwa.parity

import android.app.PendingIntent
import android.content.Intent
import com.android.billingclient.api.ProductDetails
import com.google.firebase.installations.FirebaseInstallationsException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Milliseconds, like hour below; all times in the access and review checks are millisecond
     * counts.
     */
    private val day = InAppReviewPolicy.DAY
    private val hour = 3_600_000L

    @Test
    fun accessProofProUnlocksDonateAndIsNotTrustedWhenStaleOrForAnotherOwner() {
        // A proof for "owner" taken at 1,000,000 ms, with Pro lasting one hour and no donation
        // time.
        val proof = WidgetAccessProof("owner", 1_000_000L, proUntil = 1_000_000L + hour, donateUntil = 0L)
        // One minute later Pro is live, and it also unlocks the lower DONATE tier.
        assertEquals(WidgetAccessDecision.ALLOWED, proof.decide(WidgetTier.DONATE, "owner", 1_000_000L + 60_000))
        // Two hours later Pro has lapsed, so the answer is BLOCKED rather than UNKNOWN.
        assertEquals(WidgetAccessDecision.BLOCKED, proof.decide(WidgetTier.PRO, "owner", 1_000_000L + 2 * hour))
        // For another owner, or once the proof is MAX_AGE old, the proof is not relied on and the
        // answer is UNKNOWN.
        assertEquals(WidgetAccessDecision.UNKNOWN, proof.decide(WidgetTier.PRO, "other", 1_000_000L))
        assertEquals(WidgetAccessDecision.UNKNOWN, proof.decide(WidgetTier.PRO, "owner", 1_000_000L + WidgetAccessProof.MAX_AGE))
        // With donateKnown false and Pro lapsed, DONATE cannot be decided.
        assertEquals(WidgetAccessDecision.UNKNOWN, proof.copy(donateKnown = false).decide(WidgetTier.DONATE, "owner", 1_000_000L + 2 * hour))
        // FREE is allowed with no owner and at any time.
        assertEquals(WidgetAccessDecision.ALLOWED, proof.decide(WidgetTier.FREE, null, 0L))
    }

    private fun product(json: JSONObject): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json.toString())

    private fun badge(vararg offers: JSONObject) = product(JSONObject().put("productId", "donate").put("type", "inapp")
        .put("title", "Donate").put("name", "Donate").put("oneTimePurchaseOfferDetailsList", JSONArray(offers.toList())))

    /**
     * A valid one-time offer: 99_000_000 micros is 99.00 UAH, with the purchase option that
     * PlayBadgeOffer expects.
     */
    private fun once(price: Long = 99_000_000L) = JSONObject().put("formattedPrice", "99,00 ₴").put("priceAmountMicros", price)
        .put("priceCurrencyCode", "UAH").put("offerIdToken", "token").put("purchaseOptionId", PlayBadgeOffer.OPTION)

    @Test
    fun theBadgeOfferIsTheSinglePlainDonationAndItsQuoteFollowsItsTerms() {
        val offer = PlayBadgeOffer.select(badge(once()))!!
        // The packet carries the formatted price from Play.
        assertEquals("99,00 ₴", offer.packet().getString("formattedPrice"))
        // matches needs the same quote on both sides and a freshly selected offer on the same
        // terms; at 49,000,000 micros the terms differ and it fails, as it does with no quote.
        assertTrue(PlayBadgeOffer.matches(offer.quoteId, offer.quoteId, PlayBadgeOffer.select(badge(once()))))
        assertFalse(PlayBadgeOffer.matches(offer.quoteId, offer.quoteId, PlayBadgeOffer.select(badge(once(49_000_000L)))))
        assertFalse(PlayBadgeOffer.matches(null, offer.quoteId, offer))
        // Two offers, a named offer, another purchase option or a lowercase currency code each
        // leave no badge offer.
        assertNull(PlayBadgeOffer.select(badge(once(), once())))
        assertNull(PlayBadgeOffer.select(badge(once().put("offerId", "spring-sale"))))
        assertNull(PlayBadgeOffer.select(badge(once().put("purchaseOptionId", "rent"))))
        assertNull(PlayBadgeOffer.select(badge(once().put("priceCurrencyCode", "uah"))))
    }

    /**
     * Defaults to a monthly period, recurrence mode 1, which Play Billing uses for infinite
     * recurrence, and no cycle count.
     */
    private fun phase(period: String = "P1M", mode: Int = 1, cycles: Int = 0) = JSONObject().put("billingPeriod", period)
        .put("priceCurrencyCode", "UAH").put("formattedPrice", "49,00 ₴").put("priceAmountMicros", 49_000_000L)
        .put("recurrenceMode", mode).put("billingCycleCount", cycles)

    private fun pro(vararg phases: JSONObject, plan: String = "monthly", offerId: String? = null) = product(JSONObject()
        .put("productId", "pro").put("type", "subs").put("title", "Pro").put("name", "Pro")
        .put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("basePlanId", plan).putOpt("offerId", offerId)
            .put("offerIdToken", "token").put("pricingPhases", JSONArray(phases.toList())).put("offerTags", JSONArray()))))

    @Test
    fun theSubscriptionOfferIsTheMonthlyBasePlanWithOneRecurringPhase() {
        // The monthly base plan with one recurring phase is selected, and its packet reports P1M.
        val offer = PlaySubscriptionOffer.select(pro(phase()))
        assertNotNull(offer)
        assertEquals("P1M", offer!!.packet().getString("billingPeriod"))
        // A different price gives a different quoteId, so a quote is tied to its price.
        assertNotEquals(offer.quoteId, PlaySubscriptionOffer.select(pro(phase().put("priceAmountMicros", 59_000_000L)))!!.quoteId)
        // A yearly period, an extra finite phase (mode 2, one cycle), a "yearly" base plan or any
        // offerId each give no offer.
        assertNull(PlaySubscriptionOffer.select(pro(phase(period = "P1Y"))))
        assertNull(PlaySubscriptionOffer.select(pro(phase(mode = 2, cycles = 1), phase())))
        assertNull(PlaySubscriptionOffer.select(pro(phase(), plan = "yearly")))
        assertNull(PlaySubscriptionOffer.select(pro(phase(), offerId = "trial")))
    }

    @Test
    fun aReviewIsAskedForOnlyAfterAWeekOfUseOnThreeDaysAndNotAgainWithin90Days() {
        // Now is day 100; the baseline, first used eight days ago with five uses on three distinct
        // days, is eligible.
        val now = 100 * day
        val used = InAppReviewPolicy.Usage(now - 8 * day, now - hour, 5, setOf("a", "b", "c"))
        assertTrue(InAppReviewPolicy.eligible(used, now))
        // Only two distinct days, or a first use only six days ago, is not enough.
        assertFalse(InAppReviewPolicy.eligible(used.copy(days = setOf("a", "b")), now))
        assertFalse(InAppReviewPolicy.eligible(used.copy(firstUse = now - 6 * day), now))
        // An attempt 30 days ago blocks asking; one 91 days ago allows it again.
        assertFalse(InAppReviewPolicy.eligible(used.copy(lastAttempt = now - 30 * day), now))
        assertTrue(InAppReviewPolicy.eligible(used.copy(lastAttempt = now - 91 * day), now))
    }

    @Test
    fun visitsCountOncePerSessionUpToFiveAndIgnoreABackwardClock() {
        // The first visit, at time day, records day in both stored times, one use and that day's
        // key.
        val first = InAppReviewPolicy.visit(InAppReviewPolicy.Usage(), day, "2026-12-01")
        assertEquals(InAppReviewPolicy.Usage(day, day, 1, setOf("2026-12-01")), first)
        // A visit ten minutes later is the same session and changes nothing; so does a clock moved
        // back by 1 ms, or a day key not in year-month-day form.
        assertEquals(first, InAppReviewPolicy.visit(first, day + 10 * 60_000L, "2026-12-01"))
        assertEquals(first, InAppReviewPolicy.visit(first, day - 1, "2026-12-01"))
        assertEquals(first, InAppReviewPolicy.visit(first, 2 * day, "1 December"))
        // Uses stop at five, yet a new day key is still added.
        val later = InAppReviewPolicy.visit(first.copy(uses = 5), 2 * day, "2026-12-02")
        assertEquals(5, later.uses)
        assertEquals(setOf("2026-12-01", "2026-12-02"), later.days)
    }

    @Test
    fun pushRegistrationFailuresAreNamedFromTheirCauseAndOnlyTransientOnesRetryOnce() {
        // The message AUTHENTICATION_FAILED wins over the timeout cause, so the code is
        // configuration_or_auth.
        val auth = IOException("AUTHENTICATION_FAILED", SocketTimeoutException())
        assertEquals("configuration_or_auth", PushRegistrationPolicy.code(auth))
        // The cause is found through the ExecutionException wrapper.
        assertEquals("timeout", PushRegistrationPolicy.code(ExecutionException("wrapped", SocketTimeoutException())))
        assertEquals("dns_unavailable", PushRegistrationPolicy.code(UnknownHostException()))
        assertEquals("connection_unavailable", PushRegistrationPolicy.code(ConnectException()))
        // Both this message and a Firebase Installations UNAVAILABLE status map to
        // service_unavailable; an unrecognised message falls back to registration_failed.
        assertEquals("service_unavailable", PushRegistrationPolicy.code(IOException("SERVICE_NOT_AVAILABLE")))
        assertEquals("service_unavailable", PushRegistrationPolicy.code(FirebaseInstallationsException(
            "Firebase Installations service is unavailable. Please try again later.", FirebaseInstallationsException.Status.UNAVAILABLE)))
        assertEquals("registration_failed", PushRegistrationPolicy.code(IOException("MISSING_INSTANCEID_SERVICE")))
        // A transient DNS failure retries after 1,500 ms on attempt 0 only; attempt 1 and the auth
        // failure get no retry.
        assertEquals(1_500L, PushRegistrationPolicy.retryDelay(UnknownHostException(), 0))
        assertNull(PushRegistrationPolicy.retryDelay(UnknownHostException(), 1))
        assertNull(PushRegistrationPolicy.retryDelay(auth, 0))
    }

    @Test
    fun notificationsTakeTheirIconAndColourFromTheKindAndAlertsFromTheirType() {
        // Builds a payload from the kind plus any extra string fields.
        fun kind(kind: String, vararg extra: Pair<String, String>) = JSONObject(extra.toMap()).put("kind", kind)
        // For air_alert, threatType picks the icon: drones get the drone icon, balloons the
        // air-raid one.
        assertEquals(R.drawable.ic_notification_alert_threat_drone, NativeNotificationPresentation.icon(kind("air_alert", "threatType" to "drones")))
        assertEquals(R.drawable.ic_notification_alert_air_raid, NativeNotificationPresentation.icon(kind("air_alert", "threatType" to "balloons")))
        assertEquals(R.drawable.ic_notification_alert_alert_red, NativeNotificationPresentation.icon(kind("alert-red")))
        // An unrecognised alert kind gets the unknown-alert icon, and a payload with no kind gets
        // the group icon.
        assertEquals(R.drawable.ic_notification_alert_unknown, NativeNotificationPresentation.icon(kind("alert-meteor")))
        assertEquals(R.drawable.ic_notification_alert_yellow, NativeNotificationPresentation.icon(kind("alert", "alertLevel" to "yellow")))
        assertEquals(R.drawable.ic_notification_restoration, NativeNotificationPresentation.icon(kind("restoration")))
        assertEquals(R.drawable.ic_family_notification_group_full, NativeNotificationPresentation.icon(JSONObject()))
        // The accent follows the kind rather than alertLevel: both of the first two are red, yet
        // they get different colours.
        assertEquals(0xFFDF8272.toInt(), NativeNotificationPresentation.accent(kind("alert-threat-drone", "alertLevel" to "red")))
        assertEquals(0xFFBCC9BD.toInt(), NativeNotificationPresentation.accent(kind("alert-unknown", "alertLevel" to "red")))
        assertEquals(0xFFC1D99A.toInt(), NativeNotificationPresentation.accent(kind("publication")))
        // expires is 2,000 and now is 1,000, so the notification times out after 1,000 ms.
        val built = NativeNotificationPresentation.build(
            RuntimeEnvironment.getApplication(),
            PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE),
            kind("reminder").put("title", "⚠️ Нагадування").put("body", "За годину"),
            expires = 2_000L,
            now = 1_000L,
        )
        assertEquals(NativePush.CHANNEL, built.channelId)
        // The leading emoji and its space are removed from the title.
        assertEquals("Нагадування", built.extras.getString("android.title"))
        assertEquals(1_000L, built.timeoutAfter)
    }
}
