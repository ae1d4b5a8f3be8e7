/*
 * Wraps one checked subscription offer and its single pricing phase, and can only be built through
 * select(). The instance hashes the plan constants, phase fields and offer.c into quoteId, and
 * packet() publishes that id with phase values as JSON. matches() later compares a client's quote
 * id with the id of a freshly selected offer, so any change in those hashed fields makes an old
 * quote fail.
 */
package ua.callatix.pwa.parity

import C0.j_2
import C0.k_2
import C0.l_2
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class PlaySubscriptionOffer private constructor(
    val offer: k_2,
    val phase: j_2,
) {
    // Hex SHA-256 over the offer terms, so a quote can be matched against a refreshed offer.
    val quoteId: String = MessageDigest.getInstance("SHA-256").digest(
        JSONArray()
            .put(PRODUCT)
            .put(PLAN)
            .put(phase.a)
            .put(phase.b)
            .put(phase.c)
            .put(phase.d)
            .put(phase.f)
            .put(offer.c)
            .toString()
            .toByteArray(Charsets.UTF_8),
    ).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun packet(): JSONObject =
        JSONObject()
            .put("productId", PRODUCT)
            .put("basePlanId", PLAN)
            .put("quoteId", quoteId)
            .put("formattedPrice", phase.a)
            .put("priceCurrencyCode", phase.c)
            .put("priceAmountMicros", phase.b)
            .put("billingPeriod", phase.d)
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
        fun select(product: l_2): PlaySubscriptionOffer? {
            if (product.c != PRODUCT || product.d != "subs") return null
            // singleOrNull rejects both an empty list and more than one entry, so a product with
            // two offers or two phases is dropped rather than trimmed.
            val offer = product.h?.singleOrNull() ?: return null
            val phase = offer.d.d.singleOrNull() ?: return null
            if (offer.a != PLAN || !offer.b.isNullOrBlank()) return null
            if (offer.c.isBlank() || phase.d != "P1M" ||
                phase.f != 1 ||
                phase.e != 0 || phase.b <= 0 ||
                phase.a.isBlank() || !phase.c.matches(Regex("[A-Z]{3}"))
            ) return null
            return PlaySubscriptionOffer(offer, phase)
        }
    }
}
