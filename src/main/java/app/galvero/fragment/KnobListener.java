/*
 * Receives each new integer value as the knob is turned.
 */
package app.galvero.fragment;

public interface KnobListener {

    public void onKnobValueChanged(int value);
}
