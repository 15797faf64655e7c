/*
 * Callback through which AdvancedDialog reports the outcome of its OK button.
 */
package app.galvero.dsp.dialog;

/**
 * true when the typed password is correct, false when it is wrong. Cancelling gives no answer.
 */
public interface AdvancedDialogListener {

    public void onAdvancedDialogResult(boolean enterAdvanced);
}
