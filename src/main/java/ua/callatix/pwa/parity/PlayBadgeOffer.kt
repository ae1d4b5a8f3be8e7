/*
 * Accepts a store product only if it has exactly one offer that passes strict checks, then wraps
 * that offer. The wrapper derives a SHA-256 quote id from the fixed product and option ids plus
 * four offer fields. packet sends that id alongside the offer values, and matches accepts a
 * requested id only if a freshly selected offer still produces it.
 */
package ua.callatix.pwa.parity

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PlayBadgeOffer private constructor(val offer: OneTimePurchaseOfferDetails) {
    // Hex SHA-256 over the product, option and offer fields, identifying this exact quote.
    val quoteId: String =
        MessageDigest.getInstance("SHA-256").digest(JSONArray()
            .put(PRODUCT)
            .put(OPTION)
            .put(offer.formattedPrice)
            .put(offer.priceAmountMicros)
            .put(offer.priceCurrencyCode)
            .put(offer.offerToken)
            .toString()
            .toByteArray()
        ).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun packet(): JSONObject = JSONObject()
        .put("productId", PRODUCT)
        .put("purchaseOptionId", OPTION)
        .put("quoteId", quoteId)
        .put("formattedPrice", offer.formattedPrice)
        .put("priceCurrencyCode", offer.priceCurrencyCode)
        .put("priceAmountMicros", offer.priceAmountMicros)

    companion object {
        const val OPTION = "donate-once"
        const val PRODUCT = "donate"

        // A null refreshed offer fails, and so does any id that is not 64 lowercase hex
        // characters.
        fun matches(presented: String?, requested: String, refreshed: PlayBadgeOffer?): Boolean =
            Regex("[a-f0-9]{64}").matches(requested)
                && presented == requested
                && refreshed?.quoteId == requested

        fun select(product: ProductDetails): PlayBadgeOffer? {
            if (product.productId != PRODUCT || product.productType != "inapp") return null
            // Uses the offer list when it is non-null, else the single offer alone; zero or several
            // offers give null.
            val offer = (product.oneTimePurchaseOfferDetailsList ?: listOf(product.oneTimePurchaseOfferDetails)).singleOrNull() ?: return null
            // The offer must carry this option, no offer id, no rental or discount details, a positive
            // price, a three-letter currency code, and a non-blank price text and offer token.
            if (
                offer.purchaseOptionId != OPTION
                || !offer.offerId.isNullOrBlank()
                || offer.rentalDetails != null
                || offer.discountDisplayInfo != null
                || offer.formattedPrice.isBlank()
                || offer.priceAmountMicros <= 0L
                || !offer.priceCurrencyCode.matches(Regex("[A-Z]{3}"))
                || offer.offerToken.isNullOrBlank()
            ) return null
            return PlayBadgeOffer(offer)
        }
    }
}
