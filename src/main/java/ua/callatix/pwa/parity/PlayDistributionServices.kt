/*
 * Builds the Play distribution services from badge billing, subscription billing, review access
 * handling and an in-app review controller, and routes each hook to the part that owns it.
 * Bootstrap options and injected script are merged from the parts. Page restore is refused while a
 * review access is pending. Bridge packets are tried in a fixed order, and close releases every
 * part.
 */
package ua.callatix.pwa.parity

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import org.json.JSONObject

class PlayDistributionServices(activity: ComponentActivity) : DistributionServices {
    private val billing = PlayBadgeBilling(activity)
    private val subscriptions = PlaySubscriptionBilling(activity)
    private val review = ReviewAccessController(activity)
    private val inAppReview = InAppReviewController(activity)
    /**
     * Read from the asset once, on the first access of presentation, and cached after that.
     */
    private val reviewPresentation by lazy {
        activity.assets.open("play-review-prompt.js").bufferedReader().use { it.readText() }
    }

    /**
     * Starts from billing's options and adds a fixed account scope, the subscription flag and
     * review enabled.
     */
    override val bootstrapOptions: JSONObject
        get() = billing.bootstrapOptions
            .put("accountScope", 1)
            .put("subscriptionEnabled", subscriptions.enabled)
            .put("reviewEnabled", true)
    /**
     * Newlines keep the three scripts from running into each other.
     */
    override val presentation: String
        get() = billing.presentation + "\n" + subscriptions.presentation + "\n" + reviewPresentation

    override val canRestorePage: Boolean
        get() = !review.pending

    override fun handlesIntent(intent: Intent): Boolean = review.matches(intent)

    override fun open(intent: Intent, normal: Uri, load: (Uri) -> Unit): Boolean =
        review.open(intent, normal, load)

    override fun allowsWebNavigation(uri: Uri): Boolean = review.isForm(uri)

    override fun blocksExternal(uri: Uri): Boolean = billing.blocksExternal(uri)

    override fun interceptNavigation(uri: Uri, load: (Uri) -> Unit): Boolean =
        review.intercept(uri, load)

    override fun navigationStarted(uri: Uri, load: (Uri) -> Unit): Boolean =
        review.started(uri, load)

    /**
     * Stops at the first handler that returns true, so in-app review sees a packet before
     * subscriptions, and subscriptions before badge billing.
     */
    override fun handle(packet: JSONObject, reply: (String, JSONObject?) -> Unit): Boolean =
        inAppReview.handle(packet, reply) || subscriptions.handle(packet, reply) || billing.handle(packet, reply)

    override fun close() {
        inAppReview.close()
        subscriptions.close()
        billing.close()
        review.close()
    }
}
