/*
 * Holds server-reported paid expiries and decides access for one tier at a trusted time, returning
 * UNKNOWN for stale or inconsistent data.
 */
package ua.callatix.pwa.parity

data class WidgetAccessProof(val owner:String,val checkedAt:Long,val proUntil:Long,val donateUntil:Long,val proKnown:Boolean=true,val donateKnown:Boolean=true){
    fun decide(tier:WidgetTier,expectedOwner:String?,trustedNow:Long):WidgetAccessDecision{
        if(tier==WidgetTier.FREE)return WidgetAccessDecision.ALLOWED
        // The proof lasts under MAX_AGE: with checkedAt 1,000, a trustedNow of 86,401,000 is
        // exactly MAX_AGE later, so the result is UNKNOWN.
        if(owner!=expectedOwner||checkedAt<=0||trustedNow<checkedAt||trustedNow-checkedAt>=MAX_AGE||
            proUntil<0||donateUntil<0||proUntil>checkedAt+MAX_AGE||donateUntil>checkedAt+MAX_AGE)
            return WidgetAccessDecision.UNKNOWN
        // Active Pro unlocks both paid tiers.
        if(proKnown&&proUntil>trustedNow)return WidgetAccessDecision.ALLOWED
        if(tier==WidgetTier.DONATE&&donateKnown&&donateUntil>trustedNow)return WidgetAccessDecision.ALLOWED
        // BLOCKED only when every flag the tier needs is known.
        if(proKnown&&(tier!=WidgetTier.DONATE||donateKnown))return WidgetAccessDecision.BLOCKED
        return WidgetAccessDecision.UNKNOWN
    }
    companion object{const val MAX_AGE=24L*60*60*1000}
}
