package app.galvero.fragment;

/**
 * Receives connection state changes, updates for each setting, and data with its index.
 */
public interface BluetoothCallback {
    void onConnected();
    void onDisconnected();

    void onPresetChanged(int pos);
    void onInputChanged(int pos);

    void onTrebleChanged(int gain);
    void onBassChanged(int gain);

    void onVolumeChanged(int gain);
    void onBalanceChanged(int gain);
    void onFaderChanged(int gain);
    void onMuteChanged(int nStatus);

    void onChannelChanged(int nChannel, int gain);
    void onDataReceived(int index, byte[] data);
}
