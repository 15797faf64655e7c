/*
 * Callbacks for link changes reported by AudioA2dpManager.
 */
package app.galvero.core.audio;

/**
 * State changes of the phone's A2DP audio link to the device.
 */
public interface AudioA2dpListener {

    public void onConnecting();

    public void onDisconnected();

    public void onConnected();
}
