/*
 * Callbacks from GalveRoFragment to its host, which owns the device writes. The value callbacks
 * carry codes the fragment has already stepped and clamped, and no call returns anything to it.
 */
package app.galvero.fragment;

/**
 * Events of the EQ setup panel. Selections and clicks open dialogs or move the chart; the edit
 * calls carry the new device value, which the listener writes.
 */
public interface GalveRoListener {
    void onFilterDialog(int index);

    void onFilterTypeClick(int index);

    void onFilterRateClick(int index);

    void onReleaseTimeClick();

    void onSelectionCleared();

    void onBandSelected(int band);

    void onFilterSelected(int index);

    void onGainEdited(int value);

    void onFrequencyEdited(int value);

    void onQEdited(int value);

    void onLowPassChanged(int value);

    void onHighPassChanged(int value);

    void onLimiterRangeChanged(int value);

    void onLimiterReplyChanged(int value);

    void onBypassChanged(boolean bypass);

    /**
     * Carries the mode now shown, not the new one; the fragment changes mode only through
     * setEqMode.
     */
    void onEqModeRequested(int mode);

    void onResetRequested();
}
