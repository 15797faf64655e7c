/*
 * One-method callback that a FilterDialog calls when OK accepts an entry.
 */
package app.dialog;

/**
 * Receives the frequency picked in a filter dialog, in Hz.
 */
public interface ValueListener {

    public void onValueChanged(double frequency);
}
