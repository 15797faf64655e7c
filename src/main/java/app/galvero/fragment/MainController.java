/*
 * Callbacks through which the main screen asks its host to change pages, DSP modes, advanced mode
 * and device parameters.
 */
package app.galvero.fragment;

public interface MainController {
    public void selectPage(int page);

    public void openInputMenu();

    public void selectDspMode(int mode);

    public void setAdvancedMode(boolean enterAdvanced);

    public void setParameter(int code, int value);
}
