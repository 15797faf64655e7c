package app.galvero.fragment;

/**
 * Reports a new value for the device address, or a back press.
 */
public interface PanelListener {
    void writeValue(int address, int value);
    void onBack();
}
