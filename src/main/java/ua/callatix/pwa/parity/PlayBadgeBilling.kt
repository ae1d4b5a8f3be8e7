/*
 * Bridges a web page's badge messages to Google Play Billing for a single one-time product. handle
 * accepts three message types, checks their fields and answers through the given reply callback
 * with a status string and an optional JSON payload. Product lookups and restores go through
 * withClient, which lazily builds one BillingClient and queues callers until a connection attempt
 * settles. A purchase is launched only for the quote id most recently sent in a product reply. Its
 * reply waits in purchaseReply until onPurchasesUpdated, a launch failure or a five-minute timeout
 * releases it. close clears the client, pending callbacks and purchase state, after which every
 * badge request answers unavailable.
 */
package ua.callatix.pwa.parity

import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity
import androidx.core.os.HandlerCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlin.io.readText
import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class PlayBadgeBilling(
    private val activity: ComponentActivity,
) : DistributionServices, PurchasesUpdatedListener {
    /**
     * Main-thread handler carrying both the purchase timeout and the connection timeout; the
     * latter is posted with waiting as its token, so finish can cancel it alone.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Callbacks queued during a connection attempt; each receives that attempt's outcome once.
     */
    private val waiting = mutableListOf<(Boolean) -> Unit>()
    /**
     * Script text read from the app's assets on first access and kept for the object's life.
     */
    override val presentation: String by lazy {
        activity.assets.open("play-badge-bridge.js").bufferedReader().use { it.readText() }
    }

    private var client: BillingClient? = null
    private var connecting = false
    private var closed = false
    /**
     * Reply of the one purchase in progress; non-null means busy, and it is cleared before it is
     * invoked, so each purchase answers at most once.
     */
    private var purchaseReply: ((String, JSONObject?) -> Unit)? = null
    /**
     * Account the purchase was started for, later matched against the account ids on returned
     * purchases.
     */
    private var purchaseAccount: String? = null
    /**
     * Quote id of the last offer sent to the page; a purchase must present the same id.
     */
    private var presentedQuoteId: String? = null
    /**
     * matches needs the whole string to fit, so exactly 64 lowercase hex characters; used for both
     * account ids and quote ids.
     */
    private val accountPattern = Regex("[a-f0-9]{64}")
    /**
     * Fixed at true; also reported to the page as badgeEnabled.
     */
    private val enabled: Boolean get() = true

    override val bootstrapOptions: JSONObject
        @Throws(JSONException::class)
        get() = JSONObject()
            .put("channel", "play")
            .put("badgeEnabled", enabled)

    /**
     * Returns false only for packet types it does not own, so the caller can route them elsewhere;
     * for the three badge types it returns true even when the answer comes later from a billing
     * callback.
     */
    override fun handle(packet: JSONObject, reply: (String, JSONObject?) -> Unit): Boolean {
        val type = packet.optString("type")
        if (type !in setOf(
                "callatix-native/badge-product",
                "callatix-native/badge-purchase",
                "callatix-native/badge-restore",
            )
        ) return false
        if (!enabled || closed) {
            reply("unavailable", null)
            return true
        }
        when (type) {
            "callatix-native/badge-product" ->
                product { product ->
                    val offer = product?.let { PlayBadgeOffer.select(it) }
                    // Overwritten on every product request, so a purchase carrying an older quote
                    // is answered offer_changed.
                    presentedQuoteId = offer?.quoteId
                    if (offer == null) reply("unavailable", null) else reply("product", offer.packet())
                }
            "callatix-native/badge-purchase" -> purchase(packet, reply)
            "callatix-native/badge-restore" -> {
                val account = packet.optString("obfuscatedAccountId")
                if (!account.matches(accountPattern)) {
                    reply("account_required", null)
                    return true
                }
                // Restore queries all one-time purchases of the current client and answers through
                // deliverPurchases.
                withClient { ready ->
                    if (!ready) return@withClient reply("unavailable", null)
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    client?.queryPurchasesAsync(params) { result, purchases ->
                        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                            reply("unavailable", null)
                        } else deliverPurchases(purchases, account, reply)
                    }
                }
            }
        }
        return true
    }

    /**
     * Yields details only when the query returns OK and exactly one entry that PlayBadgeOffer
     * accepts; a failed connection, a non-OK result, or zero or several entries all yield null.
     */
    private fun product(done: (ProductDetails?) -> Unit) = withClient { ready ->
        if (!ready) return@withClient done(null)
        client?.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
            )).build(),
        ) { result, details ->
            val product = details.productDetailsList.singleOrNull()
                ?.takeIf { PlayBadgeOffer.select(it) != null }
            done(if (result.responseCode == BillingClient.BillingResponseCode.OK) product else null)
        }
    }

    private fun purchase(packet: JSONObject, reply: (String, JSONObject?) -> Unit) {
        val account = packet.optString("obfuscatedAccountId")
        // A mismatch in product id or package name is answered account_required, the same as a
        // malformed account.
        if (
            packet.optString("productId") != PRODUCT ||
            packet.optString("packageName") != activity.packageName ||
            !account.matches(accountPattern)
        ) return reply("account_required", null)
        val quoteId = packet.optString("quoteId")
        if (presentedQuoteId != quoteId || !quoteId.matches(accountPattern)) {
            return reply("offer_changed", null)
        }
        // Only one purchase may be pending, and the billing screen is launched only while the
        // activity has window focus and is not finishing.
        if (purchaseReply != null || activity.isFinishing || !activity.hasWindowFocus()) {
            return reply("busy", null)
        }
        // Claimed before the async lookup, so a second request arriving during it is answered
        // busy.
        purchaseReply = reply
        purchaseAccount = account
        product { details ->
            if (purchaseReply !== reply || closed) return@product
            val offer = details?.let { PlayBadgeOffer.select(it) }
            // Details are fetched afresh and must still match the quote the page saw; on mismatch
            // the remembered quote is dropped as well, so the page has to request the product
            // again.
            if (!PlayBadgeOffer.matches(presentedQuoteId, quoteId, offer)) {
                presentedQuoteId = null
                return@product finishPurchase("offer_changed")
            }
            // Checked again because the activity may have lost focus during the lookup.
            if (details == null || activity.isFinishing || !activity.hasWindowFocus()) {
                return@product finishPurchase("unavailable")
            }
            val params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer!!.offer.offerToken!!)
                        .build(),
                ))
                .setObfuscatedAccountId(account)
                .build()
            val result = client?.launchBillingFlow(activity, params)
            // On a successful launch the answer arrives later through onPurchasesUpdated; only a
            // failed launch finishes here, mapping ITEM_ALREADY_OWNED to already_owned and any
            // other code, or a missing client, to unavailable.
            if (result?.responseCode != BillingClient.BillingResponseCode.OK) {
                finishPurchase(
                    if (result?.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) "already_owned" else "unavailable",
                )
            }
        }
        // Give up on a purchase flow that never reports back.
        handler.postDelayed({ if (purchaseReply === reply) finishPurchase("unknown") }, 5L * 60_000L)
    }

    /**
     * Completes only a waiting purchase; updates arriving with none in progress are ignored. State
     * is cleared before the reply runs, so a reply that starts another purchase is not answered
     * busy.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val complete = purchaseReply ?: return
        val account = purchaseAccount ?: return
        purchaseReply = null
        purchaseAccount = null
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                deliverPurchases(purchases.orEmpty(), account, complete)
            BillingClient.BillingResponseCode.USER_CANCELED -> complete("cancelled", null)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> complete("already_owned", null)
            else -> complete("unavailable", null)
        }
    }

    /**
     * Keeps only purchases of this product with quantity 1. If some exist but none carry the
     * requesting account id, the answer is account_mismatch; with none at all, it is purchases
     * with an empty array.
     */
    private fun deliverPurchases(purchases: List<Purchase>, account: String, complete: (String, JSONObject?) -> Unit) {
        val packaged = purchases.filter {
            PRODUCT in it.products && it.quantity == 1
        }
        val owned = packaged.filter {
            it.accountIdentifiers?.obfuscatedAccountId == account
        }
        if (packaged.isNotEmpty() && owned.isEmpty()) {
            return complete("account_mismatch", null)
        }
        // Example: owned tokens A, A, B become A, B and both fit the cap of two; purchases in
        // other states or with blank or over-4096-character tokens are dropped after the cap, so
        // fewer than two may be sent.
        val entitlements = owned
            .distinctBy { it.purchaseToken }
            .take(2)
            .mapNotNull { purchase ->
                val state = when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> "purchased"
                    Purchase.PurchaseState.PENDING -> "pending"
                    else -> return@mapNotNull null
                }
                purchase.purchaseToken.takeIf { it.isNotBlank() && it.length <= 4_096 }?.let {
                    JSONObject()
                        .put("productId", PRODUCT)
                        .put("purchaseToken", it)
                        .put("state", state)
                        .put("acknowledged", purchase.isAcknowledged)
                }
            }
        complete("purchases", JSONObject().put("purchases", JSONArray(entitlements)))
    }

    /**
     * Clears the waiting purchase before invoking its reply; with none waiting, as when a timeout
     * fires after completion, it does nothing.
     */
    private fun finishPurchase(status: String) {
        val complete = purchaseReply
        purchaseReply = null
        purchaseAccount = null
        complete?.invoke(status, null)
    }

    /**
     * Calls done(false) at once when closed and done(true) when the shared client is ready;
     * otherwise queues done and starts at most one connection attempt, whose first outcome (setup
     * finished, disconnect or 20-second timeout) reaches every queued callback.
     */
    private fun withClient(done: (Boolean) -> Unit) {
        fun finish(ready: Boolean) {
            // Setup, disconnect and timeout can each call finish; the connecting flag lets only
            // the first one act.
            if (!connecting) return
            connecting = false
            // The attempt's timeout goes with it, so it cannot cut short a later attempt.
            handler.removeCallbacksAndMessages(waiting)
            // The queue is copied and cleared before callbacks run, so a callback that calls
            // withClient again starts a fresh attempt; a close during the attempt reports false.
            waiting.toList().also { waiting.clear() }.forEach { it(ready && !closed) }
        }

        if (closed || !enabled) return done(false)
        val instance = client ?: BillingClient.newBuilder(activity)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
            )
            .setListener(this)
            .build().also { client = it }
        if (instance.isReady) return done(true)
        waiting += done
        if (connecting) return
        connecting = true
        instance.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) =
                finish(result.responseCode == BillingClient.BillingResponseCode.OK)
            override fun onBillingServiceDisconnected() = finish(false)
        })
        // Stop waiting for a connection that stalls.
        HandlerCompat.postDelayed(handler, { if (connecting && client === instance) finish(false) }, waiting, 20_000L)
    }

    /**
     * Returns true for links this channel must not open: an /OutageInfo path on an empty host or
     * one listed host unless the query is exactly direct, any host in one listed domain or its
     * subdomains, and four listed paths on one more host. Hosts are lowercased; path case matters
     * except for /OutageInfo.
     */
    override fun blocksExternal(uri: Uri): Boolean {
        val host = uri.host.orEmpty().lowercase()
        if (host in setOf("", "telegram.me") &&
            uri.path.orEmpty().trimEnd(*charArrayOf()).equals("/OutageInfo", ignoreCase = true) &&
            uri.encodedQuery != "direct"
        ) return true
        if (host == "monobank.ua" || host.endsWith(".monobank.ua")) return true
        return host == "outage-info.example" &&
            uri.path.orEmpty().trimEnd(*charArrayOf()) in setOf(
                "/f/go/subscription",
                "/go/subscription",
                "/f/app/sensor-connect",
                "/f/go/schedule-help",
            )
    }

    /**
     * Sets closed first, so callbacks still in flight see it; then drops every posted timeout,
     * queued callback and purchase state without replying, and ends the connection.
     */
    override fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        waiting.clear()
        connecting = false
        purchaseReply = null
        purchaseAccount = null
        presentedQuoteId = null
        client?.endConnection()
        client = null
    }

    companion object {
        /**
         * The only product id this bridge queries, buys or reports.
         */
        private const val PRODUCT = "donate"
    }
}
