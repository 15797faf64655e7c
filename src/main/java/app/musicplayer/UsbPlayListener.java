/*
 * Callbacks a playlist screen uses to report plays, selections, refresh and back.
 */
package app.musicplayer;

public interface UsbPlayListener {
    void onPlayItem(int index);
    void onSelectItem(int index);
    void onRefresh();
    void onBack();
}
