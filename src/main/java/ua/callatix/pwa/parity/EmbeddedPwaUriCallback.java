/*
 * Wraps three static EmbeddedPwaActivity calls as a Kotlin Function1, binding the activity and
 * caseIndex at construction and returning the result of the chosen call.
 */
package ua.callatix.pwa.parity;

import android.net.Uri;

import kotlin.jvm.functions.Function1;

// Forwards a single argument to the EmbeddedPwaActivity callback selected by caseIndex.
public final class EmbeddedPwaUriCallback implements Function1 {
	public final int caseIndex;
	public final EmbeddedPwaActivity activity;

	public EmbeddedPwaUriCallback(EmbeddedPwaActivity activity, int caseIndex) {
		this.caseIndex = caseIndex;
		this.activity = activity;
	}

	@Override
	public final Object invoke(Object value) {
		return switch (caseIndex) {
			case 0 -> EmbeddedPwaActivity.openUrl(activity, (Uri) value);
			case 1 -> EmbeddedPwaActivity.readAssetText(activity, (String) value);
			// Every caseIndex other than 0 and 1 reaches this branch, so value must be a Uri; any
			// other type throws ClassCastException, while null passes the cast.
			default -> EmbeddedPwaActivity.allowsRecoveryNavigation(activity, (Uri) value);
		};
	}
}
