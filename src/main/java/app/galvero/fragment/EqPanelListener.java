/*
 * Callbacks a panel uses to report user changes: channel selection, gain, delay in three units,
 * filter frequency, type and rate, phase, limiter settings, routing, resets and closing. Every
 * method returns nothing, so the implementer applies each change itself.
 */
package app.galvero.fragment;

public interface EqPanelListener {

    public void onChannelSelected(int index);

    public void onGainChanged(int value);

    public void onResetClicked();

    public void onDelayChanged(int value);

    public void onPanelClosed();

    public void onFilterFreqChanged(int value);

    public void onFilterTypeChanged(int value);

    public void onFilterRateChanged(int value);

    public void onPhaseChanged(boolean phase);

    public void onLimiterRangeChanged(int value);

    public void onLimiterReleaseChanged(int value);

    public void onLimiterReplyChanged(int value);

    public void onLimiterResetClicked();

    public void onRouterChanged(int value);

    public void onDelayMsChanged(int value);

    public void onDelayMmChanged(int value);

    public void onDelayInchChanged(int value);

}
