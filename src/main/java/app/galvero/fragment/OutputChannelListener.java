/*
 * Callbacks from a channel strip, each tagged with that strip's channel index.
 */
package app.galvero.fragment;

public interface OutputChannelListener {
    void onMuteChanged(int index, boolean isMuted);
    void onPhaseChanged(int index, boolean isPhase);
    void onRouterClicked(int index);
    void onVolumeChanged(int index, int value);
}
