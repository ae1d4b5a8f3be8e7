/*
 * Adapts EmbeddedPwaActivity result handlers to ActivityResultCallback, binding the activity and a
 * caseIndex chosen at construction.
 */
package ua.callatix.pwa.parity;

import androidx.activity.result.ActivityResultCallback;
import androidx.browser.auth.AuthTabIntent;

// Routes a result to the EmbeddedPwaActivity handler selected by caseIndex.
public final class EmbeddedPwaBooleanConsumer implements ActivityResultCallback<Object> {
	public final int caseIndex;
	public final EmbeddedPwaActivity activity;

	public EmbeddedPwaBooleanConsumer(EmbeddedPwaActivity activity, int caseIndex) {
		this.caseIndex = caseIndex;
		this.activity = activity;
	}

	@Override
	public final void onActivityResult(Object value) {
		switch (caseIndex) {
			case 0:
				// Cases 0 and 1 cast value to Boolean, so any other type throws
				// ClassCastException.
				EmbeddedPwaActivity.onPushPermission(activity, (Boolean) value);
				break;
			case 1:
				EmbeddedPwaActivity.onLocationPermission(activity, (Boolean) value);
				break;
			default:
				// Every caseIndex other than 0 or 1 lands here, so value must be an AuthResult;
				// a Boolean arriving here throws ClassCastException.
				EmbeddedPwaActivity.onAuthTabResult(activity, (AuthTabIntent.AuthResult) value);
		}
	}
}
