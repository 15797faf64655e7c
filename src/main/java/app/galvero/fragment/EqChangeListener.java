/*
 * Receives chart drags as table indices for frequency, gain, and filter.
 */
package app.galvero.fragment;

public interface EqChangeListener {
    void onFrequencyChanged(int index);
    void onGainChanged(int index);
    void onFilterChanged(int index);
}
