/*
 * Supplies one of seven EmbeddedPwaActivity values through a Kotlin Function0, with the activity
 * and caseIndex bound at construction.
 */
package ua.callatix.pwa.parity;

import kotlin.jvm.functions.Function0;

// Lazily supplies the EmbeddedPwaActivity value selected by caseIndex.
public final class EmbeddedPwaThunk implements Function0 {
	public final int caseIndex;
	public final EmbeddedPwaActivity activity;

	public EmbeddedPwaThunk(EmbeddedPwaActivity activity, int caseIndex) {
		this.caseIndex = caseIndex;
		this.activity = activity;
	}

	@Override
	public final Object invoke() {
		return switch (caseIndex) {
			case 0 -> EmbeddedPwaActivity.startOf(activity);
			case 1 -> EmbeddedPwaActivity.originOf(activity);
			case 2 -> EmbeddedPwaActivity.featureGateOf(activity);
			case 3 -> EmbeddedPwaActivity.presentationOf(activity);
			case 4 -> EmbeddedPwaActivity.bootstrapOf(activity);
			case 5 -> EmbeddedPwaActivity.distributionOf(activity);
			// Indexes 6 and above, and all negative ones, reach loadRecoveryTarget. invoke keeps
			// no result, so every call runs the selected static method again.
			default -> EmbeddedPwaActivity.loadRecoveryTarget(activity);
		};
	}
}
