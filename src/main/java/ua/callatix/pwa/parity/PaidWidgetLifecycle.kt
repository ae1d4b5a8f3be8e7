/*
 * Turns an access proof into an action for the provider. ALLOWED enables it. Removal needs a
 * BLOCKED decision together with every guard below, and any other outcome keeps the provider.
 */
package ua.callatix.pwa.parity

/**
 * Decides whether a paid widget provider is enabled, kept as it is, or removed,
 * based on the access proof for the selected tier.
 */
object PaidWidgetLifecycle {
  const val MAX_CONFIRMATION_AGE = 5 * 60_000L

  fun action(proof: WidgetAccessProof, owner: String?, now: Long, confirmedRemoval: Boolean, tier: WidgetTier = WidgetTier.PRO): WidgetProviderAction {
    // Free providers are always kept, whatever the proof says.
    if (tier == WidgetTier.FREE) return WidgetProviderAction.KEEP
    val decision = proof.decide(tier, owner, now)
    return when {
      decision == WidgetAccessDecision.ALLOWED -> WidgetProviderAction.ENABLE
      // MAX_CONFIRMATION_AGE is 300000. With checkedAt = 1000, removal is possible while now is at
      // most 300999. At now = 301000 the provider is kept.
      decision == WidgetAccessDecision.BLOCKED &&
        confirmedRemoval &&
        proof.proUntil == 0L &&
        // For Pro a remaining Donate period does not prevent removal; other tiers
        // also need the Donate period to be over.
        (tier == WidgetTier.PRO || proof.donateUntil == 0L) &&
        now - proof.checkedAt < MAX_CONFIRMATION_AGE -> WidgetProviderAction.REMOVE
      else -> WidgetProviderAction.KEEP
    }
  }
}
