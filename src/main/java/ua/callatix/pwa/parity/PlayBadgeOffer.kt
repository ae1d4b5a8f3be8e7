/*
 * Accepts a store product only if it has exactly one offer that passes strict checks, then wraps
 * that offer. The wrapper derives a SHA-256 quote id from the fixed product and option ids plus
 * four offer fields. packet sends that id alongside the offer values, and matches accepts a
 * requested id only if a freshly selected offer still produces it.
 */
package ua.callatix.pwa.parity

import C0.i_2
import C0.l_2
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PlayBadgeOffer private constructor(val offer: i_2) {
    // Hex SHA-256 over the product, option and offer fields, identifying this exact quote.
    val quoteId: String =
        MessageDigest.getInstance("SHA-256").digest(JSONArray()
            .put(PRODUCT)
            .put(OPTION)
            .put(offer.a)
            .put(offer.b)
            .put(offer.c)
            .put(offer.d)
            .toString()
            .toByteArray()
        ).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun packet(): JSONObject = JSONObject()
        .put("productId", PRODUCT)
        .put("purchaseOptionId", OPTION)
        .put("quoteId", quoteId)
        .put("formattedPrice", offer.a)
        .put("priceCurrencyCode", offer.c)
        .put("priceAmountMicros", offer.b)

    companion object {
        const val OPTION = "donate-once"
        const val PRODUCT = "donate"

        // A null refreshed offer fails, and so does any id that is not 64 lowercase hex
        // characters.
        fun matches(presented: String?, requested: String, refreshed: PlayBadgeOffer?): Boolean =
            Regex("[a-f0-9]{64}").matches(requested)
                && presented == requested
                && refreshed?.quoteId == requested

        fun select(product: l_2): PlayBadgeOffer? {
            if (product.c != PRODUCT || product.d != "inapp") return null
            // Uses i when it is non-null, else a() alone; zero or several offers give null.
            val offer = (product.i ?: listOf(product.a())).singleOrNull() ?: return null
            // The offer must carry this option, empty e, j and i, positive b, three uppercase
            // letters in c, and non-blank a and d.
            if (
                offer.f != OPTION
                || !offer.e.isNullOrBlank()
                || offer.j != null
                || offer.i != null
                || offer.a.isBlank()
                || offer.b <= 0L
                || !offer.c.matches(Regex("[A-Z]{3}"))
                || offer.d.isNullOrBlank()
            ) return null
            return PlayBadgeOffer(offer)
        }
    }
}
