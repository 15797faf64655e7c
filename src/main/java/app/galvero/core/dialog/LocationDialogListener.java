package app.galvero.core.dialog;

/**
 * The address is the one picked in the device list; the settings call asks the host to open the
 * system location settings, which device search needs on older systems.
 */
public interface LocationDialogListener {

    public void onDeviceSelected(String btAddress);

    public void onOpenLocationSettings();
}
