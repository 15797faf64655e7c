/*
 * Reports delay-unit, gain and router clicks and phase toggles, each carrying the channel index.
 */
package app.galvero.fragment;

public interface GeneralChListener {

    public void onDelayUnitClicked(int index);

    public void onPhaseToggled(int index, boolean phase);

    public void onGainClicked(int index);

    public void onRouterClicked(int index);
}
