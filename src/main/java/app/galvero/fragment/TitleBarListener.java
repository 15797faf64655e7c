/*
 * Receives a title bar button's action id and the connect toggle's state.
 */
package app.galvero.fragment;

public interface TitleBarListener {
    void onButtonAction(int buttonId, boolean checked);
}
