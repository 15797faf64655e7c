/*
 * Callback for the answer given in a MessageDialog.
 */
package app.dialog;

/**
 * Reports the type given with setType and whether the user confirmed.
 */
public interface MessageDialogListener {

    public void onResult(int type, boolean confirmed);
}
