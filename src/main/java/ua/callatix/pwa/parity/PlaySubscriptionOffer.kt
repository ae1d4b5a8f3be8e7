/*
 * Wraps one checked subscription offer and its single pricing phase, and can only be built through
 * select(). The instance hashes the plan constants, phase fields and the offer token into quoteId,
 * and packet() publishes that id with phase values as JSON. matches() later compares a client's quote
 * id with the id of a freshly selected offer, so any change in those hashed fields makes an old
 * quote fail.
 */
package ua.callatix.pwa.parity

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class PlaySubscriptionOffer private constructor(
    val offer: SubscriptionOfferDetails,
    val phase: PricingPhase,
) {
    // Hex SHA-256 over the offer terms, so a quote can be matched against a refreshed offer.
    val quoteId: String = MessageDigest.getInstance("SHA-256").digest(
        JSONArray()
            .put(PRODUCT)
            .put(PLAN)
            .put(phase.formattedPrice)
            .put(phase.priceAmountMicros)
            .put(phase.priceCurrencyCode)
            .put(phase.billingPeriod)
            .put(phase.recurrenceMode)
            .put(offer.offerToken)
            .toString()
            .toByteArray(Charsets.UTF_8),
    ).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun packet(): JSONObject =
        JSONObject()
            .put("productId", PRODUCT)
            .put("basePlanId", PLAN)
            .put("quoteId", quoteId)
            .put("formattedPrice", phase.formattedPrice)
            .put("priceCurrencyCode", phase.priceCurrencyCode)
            .put("priceAmountMicros", phase.priceAmountMicros)
            .put("billingPeriod", phase.billingPeriod)
            .put("autoRenew", true)

    companion object {
        const val PRODUCT = "pro"
        const val PLAN = "monthly"
        // All three checks must hold: requested must be 64 lowercase hex characters, equal the
        // presented id, and equal the refreshed offer's quoteId. A null refreshed offer yields
        // null, which never equals a string, so the result is false.
        fun matches(
            presented: String?,
            requested: String,
            refreshed: PlaySubscriptionOffer?,
        ): Boolean = requested.matches(Regex("[a-f0-9]{64}")) &&
            presented == requested &&
            refreshed?.quoteId == requested

        // Accepts only a single plain monthly base plan with one infinitely recurring pricing phase.
        fun select(product: ProductDetails): PlaySubscriptionOffer? {
            if (product.productId != PRODUCT || product.productType != "subs") return null
            // singleOrNull rejects both an empty list and more than one entry, so a product with
            // two offers or two phases is dropped rather than trimmed.
            val offer = product.subscriptionOfferDetails?.singleOrNull() ?: return null
            val phase = offer.pricingPhases.pricingPhaseList.singleOrNull() ?: return null
            if (offer.basePlanId != PLAN || !offer.offerId.isNullOrBlank()) return null
            if (offer.offerToken.isBlank() || phase.billingPeriod != "P1M" ||
                phase.recurrenceMode != 1 ||
                phase.billingCycleCount != 0 || phase.priceAmountMicros <= 0 ||
                phase.formattedPrice.isBlank() || !phase.priceCurrencyCode.matches(Regex("[A-Z]{3}"))
            ) return null
            return PlaySubscriptionOffer(offer, phase)
        }
    }
}
