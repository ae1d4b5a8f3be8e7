/*
 * Relays each ValueAnimator frame to one of two static WidgetPickerDialog updaters, chosen by
 * kind; the target field is typed KeyEvent.Callback, which AlertDialog implements, and each branch
 * casts it to what its updater takes.
 */
package ua.callatix.pwa.parity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.view.KeyEvent;

public final class AnimationUpdateDispatcher
implements ValueAnimator.AnimatorUpdateListener {
    public final KeyEvent.Callback target;
    public final int kind;

    public AnimationUpdateDispatcher(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (this.kind) {
            case 0: {
                WidgetPickerDialog.PagerDots.updateProgress((WidgetPickerDialog.PagerDots)target, animator);
                return;
            }
            default: {
                // The default covers every kind but 0, so a target that is not an AlertDialog
                // throws ClassCastException here.
                WidgetPickerDialog.updateDimAmount((AlertDialog)target, animator);
                return;
            }
        }
    }

}
