package app.galvero.fragment;

/**
 * band is the index passed to the EqTrackFragment constructor, not the 1-based number shown.
 */
public interface EqTrackListener {
    void onFreqClicked(int band);
    void onGainClicked(int band);
    void onQClicked(int band);
}
