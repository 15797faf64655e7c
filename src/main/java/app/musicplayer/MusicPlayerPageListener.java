/*
 * Contract through which the music player page reports volume, list, input, transport, folder-back
 * and refresh actions to its owner, one call per user action.
 */
package app.musicplayer;

/**
 * Receives MusicPlayerPage events. List ids come unchanged from the USB playlist; play-control
 * codes are 0 pause, 1 play, 3 previous, 4 next and 5 next play mode.
 */
public interface MusicPlayerPageListener {
    void onVolumeChanged(int index);
    void onListItemSelected(int index);
    void onInputChange(int input);
    void onPlayControl(int code);
    void onListItemTouch(int index);
    void onBackToFolderList();
    void onRefreshRequest();
}
