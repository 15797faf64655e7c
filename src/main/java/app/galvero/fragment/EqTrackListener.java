package app.galvero.fragment;

/**
 * ch is the index passed to the EqTrackFragment constructor, not the 1-based number shown.
 */
public interface EqTrackListener {
    void onFreqClicked(int ch);
    void onGainClicked(int ch);
    void onQClicked(int ch);
}
