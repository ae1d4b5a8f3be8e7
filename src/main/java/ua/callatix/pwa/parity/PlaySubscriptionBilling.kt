/*
 * Bridges web-page messages about the single "pro" Google Play subscription to the Play Billing
 * library and answers each with a status string plus optional JSON. handle routes four message
 * types; product lookups, purchases and restores all go through withClient, which lazily builds
 * one BillingClient and queues callers until its connection settles. An ongoing purchase keeps its
 * reply and account in shared fields so that exactly one of onPurchasesUpdated, a timeout or an
 * early failure answers it. presentedQuoteId ties a purchase request to the offer last shown to
 * the page. After close, every request answers "unavailable".
 */
package ua.callatix.pwa.parity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity
import androidx.core.os.HandlerCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as the purchases listener of the client it builds, so Play's purchase results
 * arrive in onPurchasesUpdated.
 */
internal class PlaySubscriptionBilling(private val activity: ComponentActivity) :
    PurchasesUpdatedListener {
    val enabled: Boolean
        get() = true

    /**
     * Reads the asset text once, on first access; the reader is closed by use, and an I/O failure
     * is thrown to that first caller.
     */
    val presentation: String by lazy {
        activity.assets.open("play-subscription-bridge.js").bufferedReader().use { it.readText() }
    }

    /**
     * Runs the purchase and connection timeouts on the main thread; close removes every pending
     * callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var client: BillingClient? = null
    /**
     * True while a startConnection call is outstanding; callers arriving meanwhile wait in waiting
     * instead of starting another one.
     */
    private var connecting = false
    private val waiting = mutableListOf<(Boolean) -> Unit>()
    /**
     * Non-null means a purchase is in progress, and its identity is compared by the timeout and
     * purchaseFlow to tell whether that purchase is still current.
     */
    private var purchaseReply: ((String, JSONObject?) -> Unit)? = null
    private var purchaseAccount: String? = null
    /**
     * Quote id of the offer last sent to the page, or null when no offer could be shown.
     */
    private var presentedQuoteId: String? = null
    private var closed = false
    /**
     * Exactly 64 lowercase hex characters; used for both account ids and quote ids.
     */
    private val accountPattern = Regex("[a-f0-9]{64}")

    fun handle(packet: JSONObject, reply: (String, JSONObject?) -> Unit): Boolean {
        val type = packet.optString("type")
        val known = setOf(
            "callatix-native/subscription-product",
            "callatix-native/subscription-purchase",
            "callatix-native/subscription-restore",
            "callatix-native/subscription-manage",
        )
        // Returning false lets the caller pass the packet to another handler.
        if (type !in known) return false
        // enabled is always true here, so closed alone decides this branch.
        if (!enabled || closed) {
            reply("unavailable", null)
            return true
        }
        when (type) {
            "callatix-native/subscription-product" -> product { details ->
                val offer = details?.let { PlaySubscriptionOffer.select(it) }
                // Overwritten on every product query, so a failed lookup clears it and a later
                // purchase gets "offer_changed".
                presentedQuoteId = offer?.quoteId
                if (offer == null) reply("unavailable", null) else reply("product", offer.packet())
            }
            "callatix-native/subscription-purchase" -> {
                val account = packet.optString("obfuscatedAccountId")
                val quoteId = packet.optString("quoteId")
                // Checks run in order: identity fields, then the offer, then whether a purchase
                // can start now. A missing field reads as an empty string and fails its check.
                if (
                    packet.optString("productId") != "pro" ||
                    packet.optString("packageName") != activity.packageName ||
                    !account.matches(accountPattern)
                ) {
                    reply("account_required", null)
                } else if (presentedQuoteId != quoteId || !quoteId.matches(accountPattern)) {
                    reply("offer_changed", null)
                } else if (
                    purchaseReply != null ||
                    activity.isFinishing ||
                    !activity.hasWindowFocus()
                ) {
                    reply("busy", null)
                } else {
                    // Stored before the asynchronous product query, so a second purchase request
                    // in the meantime answers "busy".
                    purchaseReply = reply
                    purchaseAccount = account
                    product { details -> purchaseFlow(reply, account, quoteId, details) }
                    // After 300,000 ms (five minutes) an unanswered purchase ends as "unknown";
                    // the identity check keeps this timer from ending a later purchase.
                    handler.postDelayed(
                        { if (purchaseReply === reply) finish("unknown") },
                        300_000,
                    )
                }
            }
            "callatix-native/subscription-restore" -> {
                val account = packet.optString("obfuscatedAccountId")
                // Restore lists the subscriptions Play reports as owned and filters them through
                // deliver against the given account.
                if (!account.matches(accountPattern)) reply("account_required", null)
                else withClient { ready ->
                    if (!ready) return@withClient reply("unavailable", null)
                    client?.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    ) { result, purchases ->
                        if (result.responseCode == BillingResponseCode.OK) {
                            deliver(purchases, account, reply)
                        } else {
                            reply("unavailable", null)
                        }
                    }
                }
            }
            "callatix-native/subscription-manage" -> {
                // Opens Play's subscription page for this package's "pro" subscription, restricted
                // to the Play Store app; without that app startActivity throws and the page gets
                // "unavailable".
                val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
                    .buildUpon()
                    .appendQueryParameter("sku", "pro")
                    .appendQueryParameter("package", activity.packageName)
                    .build()
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, uri)
                            .setPackage("com.android.vending"),
                    )
                    reply("opened", null)
                } catch (_: ActivityNotFoundException) {
                    reply("unavailable", null)
                }
            }
        }
        return true
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Updates that arrive with no purchase in progress, for example after the timeout, are
        // ignored.
        val reply = purchaseReply ?: return
        val account = purchaseAccount ?: return
        // Cleared before replying, so the reply can start a new purchase without getting "busy".
        purchaseReply = null
        purchaseAccount = null
        when (result.responseCode) {
            BillingResponseCode.OK -> deliver(purchases.orEmpty(), account, reply)
            BillingResponseCode.USER_CANCELED -> reply("cancelled", null)
            BillingResponseCode.ITEM_ALREADY_OWNED -> reply("already_owned", null)
            else -> reply("unavailable", null)
        }
    }

    /**
     * Only single-quantity purchases containing "pro" count. If some exist but none carry the
     * account, the answer is "account_mismatch"; with no candidates at all the answer is
     * "purchases" with an empty array.
     */
    private fun deliver(
        purchases: List<Purchase>,
        account: String,
        reply: (String, JSONObject?) -> Unit,
    ) {
        val candidates = purchases.filter {
            "pro" in it.products && it.quantity == 1
        }
        val matching = candidates.filter { it.accountIdentifiers?.obfuscatedAccountId == account }
        if (candidates.isNotEmpty() && matching.isEmpty()) {
            reply("account_mismatch", null)
            return
        }
        val payload = JSONArray()
        // Duplicate tokens are dropped and at most two purchases are sent; states other than
        // purchased or pending, and blank tokens or tokens over 4096 characters, are left out.
        matching.distinctBy(Purchase::getPurchaseToken).take(2).forEach { purchase ->
            val state = when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> "purchased"
                Purchase.PurchaseState.PENDING -> "pending"
                else -> null
            }
            val token = purchase.purchaseToken.takeIf {
                it.isNotBlank() && it.length <= 4096
            }
            if (state != null && token != null) {
                payload.put(
                    JSONObject()
                        .put("productId", "pro")
                        .put("purchaseToken", token)
                        .put("state", state),
                )
            }
        }
        reply("purchases", JSONObject().put("purchases", payload))
    }

    /**
     * Yields details only when the query succeeds, returns exactly one product and
     * PlaySubscriptionOffer.select finds an offer in it; otherwise null.
     */
    private fun product(reply: (ProductDetails?) -> Unit) {
        withClient { ready ->
            if (!ready) return@withClient reply(null)
            // If close cleared the client meanwhile, no reply is given.
            val billing = client ?: return@withClient
            billing.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("pro")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        ),
                    )
                    .build(),
            ) { result, query ->
                val details = query.productDetailsList.singleOrNull()
                    ?.takeIf { PlaySubscriptionOffer.select(it) != null }
                reply(if (result.responseCode == BillingResponseCode.OK) details else null)
            }
        }
    }

    private fun purchaseFlow(
        reply: (String, JSONObject?) -> Unit,
        account: String,
        quoteId: String,
        details: ProductDetails?,
    ) {
        // Runs after an asynchronous query, so it stops if the activity closed or this purchase
        // was already answered, for example by the timeout.
        if (closed || purchaseReply !== reply) return
        val selected = details?.let { PlaySubscriptionOffer.select(it) }
        // On a mismatch the presented quote is forgotten, so the page must fetch the product again
        // before retrying.
        if (!PlaySubscriptionOffer.matches(presentedQuoteId, quoteId, selected)) {
            presentedQuoteId = null
            finish("offer_changed")
            return
        }
        // Window focus is checked again because the product query may have taken long enough for
        // the activity to change.
        if (details == null || activity.isFinishing || !activity.hasWindowFocus()) {
            finish("unavailable")
            return
        }
        val product = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(selected!!.offer.offerToken)
            .build()
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(product))
            .setObfuscatedAccountId(account)
            .build()
        // OK only means the Play sheet opened; the outcome later arrives through
        // onPurchasesUpdated or the timeout. A missing client falls into the else branch.
        when (client?.launchBillingFlow(activity, flow)?.responseCode) {
            BillingResponseCode.OK -> Unit
            BillingResponseCode.ITEM_ALREADY_OWNED -> finish("already_owned")
            else -> finish("unavailable")
        }
    }

    /**
     * Clears the purchase state before invoking the stored reply, and does nothing when no
     * purchase is pending.
     */
    private fun finish(status: String) {
        val reply = purchaseReply
        purchaseReply = null
        purchaseAccount = null
        reply?.invoke(status, null)
    }

    private fun withClient(done: (Boolean) -> Unit) {
        // Answers synchronously when closed, without building a client.
        if (closed || !enabled) return done(false)
        val current = client ?: BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
            .also { client = it }
        // A ready client answers at once, without queueing.
        if (current.isReady) return done(true)

        // Answers every caller queued while the connection was pending.
        fun finish(ready: Boolean) {
            // The guard makes late listener calls after the timeout, or a disconnect after setup,
            // answer no one twice.
            if (!connecting) return
            connecting = false
            // The attempt's timeout goes with it, so it cannot cut short a later attempt.
            handler.removeCallbacksAndMessages(waiting)
            // Copied before clearing, so callbacks that call withClient again queue into a fresh
            // list.
            val replies = waiting.toList()
            waiting.clear()
            // A close that happened during connection turns a successful setup into false.
            replies.forEach { it(ready && !closed) }
        }

        waiting += done
        // Only the first waiting caller starts a connection; the rest are answered when it
        // settles.
        if (connecting) return
        connecting = true
        current.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                finish(result.responseCode == BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() = finish(false)
        })
        // Gives up on a connection attempt that does not answer in time.
        HandlerCompat.postDelayed(handler, {
            // After 20,000 ms all waiting callers get false, unless the attempt already settled or
            // close replaced the client.
            if (connecting && client === current) finish(false)
        }, waiting, 20_000)
    }

    /**
     * Drops queued callers and a pending purchase reply without answering them, then ends the Play
     * connection; later requests answer "unavailable".
     */
    fun close() {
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
}
