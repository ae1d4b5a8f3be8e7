/*
 * Defers one of four no-argument calls on a ComponentActivity until invoke runs: creating a manager,
 * two InAppReviewController lookups, or loading a prompt through PlayDistributionServices.
 */
package ua.callatix.pwa.parity;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;

public final class ReviewDispatcher implements Function0 {
    public final int kind;
    public final ComponentActivity activity;

    public ReviewDispatcher(ComponentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        return switch (kind) {
            case 0 -> InAppReviewController.createManager(this.activity);
            case 1 -> InAppReviewController.isInstalledFromPlay(this.activity);
            case 2 -> InAppReviewController.isInteractive(this.activity);
            default -> PlayDistributionServices.loadReviewPrompt(this.activity);
        };
    }
}
