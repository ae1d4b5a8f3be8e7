/*
 * Forwards a view click to one of two static WidgetPickerDialog handlers, picked by the kind set
 * at construction.
 */
package ua.callatix.pwa.parity;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickDispatcher implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 needs a Function0 target; every other kind falls to the default and needs a
        // WidgetPickerDialog, else the cast throws.
        switch (this.kind) {
            case 0: {
                WidgetPickerDialog.invokeOnClick((Function0) target, view);
                return;
            }
            default: {
                WidgetPickerDialog.onAddClicked((WidgetPickerDialog) target, view);
                return;
            }
        }
    }

}
