package app.galvero.fragment;

/**
 * Reports a new value for the panel at panelIndex, or a reset.
 */
public interface PanelListener {
    void onValueChanged(int panelIndex, int value);
    void onReset();
}
