/*
 * Callback contract through which BTService reports its events: scan results, connection changes,
 * volume, play state and position, USB folder and track list reloads, call mode, DSP downloads and
 * saved settings. Most events carry plain ints or flags, and the listener decides what to show.
 * Since every call comes on the main thread, an implementer may update its views directly without
 * posting.
 */
package com.bravevel.nakamichi_application_260.service;

/**
 * Events of BTService. Every method is called on the main thread, in the order the device sent
 * the matching frames.
 */
public interface BTServiceListener {
    void onBTScanUpdate(String address);

    void onBTScanOver();

    void onDeviceConnecting();

    void onDeviceConnected();

    void onDeviceConnectFail();

    void onVolumeUpdate(int raw);

    void onMusicPlayerReloadOver();

    void onReloadSuccess();

    void onTrackInfoUpdate(int trackIndex);

    void onProgressUpdate(int percent);

    void onPlayTimeUpdate(int duration, int position);

    void onTrackNumberUpdate(int current, int total);

    void onFolderInfoUpdate(int folderIndex);

    void onMusicPlayerTrackID3Update();

    void onMusicPlayerFolderID3Update();

    void onCallModeStart();

    void onCallModeDone();

    void onCallModeSaved(int slot);

    void onDeviceDisconnected();

    void onReloadStart();

    void onPlayStateUpdate(int status, int mode);

    void onMediaStatusUpdate(int status, int error);

    void onDownloadStart();

    void onDSPDownloadSuccess(boolean afterReload);

    void onSettingSaved();

    void onDeviceStatusUpdate(int playDevice, int media);

    void onDataReceived(byte[] name);

    void onTrackClusterUpdate(int cluster);
}
