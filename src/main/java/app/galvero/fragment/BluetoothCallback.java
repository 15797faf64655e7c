package app.galvero.fragment;

/**
 * Receives connection state changes, updates for each setting, and data with its mode number.
 */
public interface BluetoothCallback {
    void onConnected();
    void onDisconnected();

    void onPresetChanged(int mode);
    void onInputChanged(int modeNumber);

    void onTrebleChanged(int mode);
    void onBassChanged(int mode);

    void onVolumeChanged(int modeNumber);
    void onBalanceChanged(int mode);
    void onFaderChanged(int mode);
    void onMuteChanged(int efxIndex);

    void onChannelChanged(int address, int value);
    void onDataReceived(int modeNumber, byte[] nameBytes);
}
