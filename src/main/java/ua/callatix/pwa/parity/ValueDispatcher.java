/*
 * Adapts a WidgetPickerDialog to Function0 so one class can serve as three parameterless
 * callbacks, chosen by kind, each returning its static handler's result.
 */
package ua.callatix.pwa.parity;

import kotlin.jvm.functions.Function0;

public final class ValueDispatcher implements Function0 {
    public final WidgetPickerDialog dialog;
    public final int kind;

    public ValueDispatcher(WidgetPickerDialog widgetPickerDialog, int kind) {
        this.kind = kind;
        this.dialog = widgetPickerDialog;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return WidgetPickerDialog.dismissFromCallback(dialog);
            }
            case 1: {
                return WidgetPickerDialog.stepBack(dialog);
            }
            // Any kind other than 0 or 1, including out-of-range values, runs stepForward.
            default: {
                return WidgetPickerDialog.stepForward(dialog);
            }
        }
    }

}
