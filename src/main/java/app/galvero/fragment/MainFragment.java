/*
 * Turns taps and knob turns on the main screen into MainController calls, and draws device state
 * read from BTService back onto the same widgets. Volume knobs read each parameter word from the
 * service, fold the new level into it with EqMath, and send the result through
 * controller.setParameter; EQ knobs send one converted gain code to every address of a channel
 * table. refresh pulls state the other way: it reads volumes, mute, EQ codes and mode names from
 * the service and updates the knobs, texts and highlights. Click handlers and refresh methods
 * share the fields dspMode and volWindow. setupViews, run from onCreateView, builds every array
 * and child knob that the handlers and refresh methods index.
 */
package app.galvero.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.nakamichi_application_260.R;
import com.bravevel.nakamichi_application_260.service.BTService;
import com.bravevel.nakamichi_application_260.view.TabView;

import app.config.IdTables;
import app.config.NumericConstants;
import app.storage.DebugFlags;
import app.storage.EqMath;
import app.galvero.dsp.dialog.AdvancedDialog;
import app.galvero.dsp.dialog.AdvancedDialogListener;

import java.io.UnsupportedEncodingException;

/**
 * Main control screen with DSP mode buttons, input and mute buttons, page shortcuts, three volume
 * knobs and three EQ knobs. setService and setController must be called before any input or
 * refresh, because the handlers call both directly.
 */
public class MainFragment extends android.support.v4.app.Fragment {

    /**
     * Holds eight ids, but setupViews and every mode loop read only the first six, so index i is
     * DSP mode i + 1.
     */
    private static final int[] dspModeLayoutIds = new int[] {
        R.id.layout_dsp_mode_1, R.id.layout_dsp_mode_2, R.id.layout_dsp_mode_3, R.id.layout_dsp_mode_4,
        R.id.layout_dsp_mode_5, R.id.layout_dsp_mode_6, R.id.layout_dsp_mode_7, R.id.layout_dsp_mode_8
    };
    /**
     * Indexed by volWindow, so there is one layout for window 0 and one for window 1.
     */
    private static final int[] volWindowLayoutIds = new int[] {
        R.id.layout_vol_win_1, R.id.layout_vol_win_2
    };
    /**
     * Position in this array is the page number passed to selectPage, so a tap on the third entry
     * sends 2.
     */
    private static final int[] pageLayoutIds = new int[] {
        R.id.layout_page_output, R.id.layout_page_general,
        R.id.layout_page_eq, R.id.layout_page_setting,
        R.id.layout_page_mixer, R.id.layout_page_musicplayer
    };
    /**
     * Index matches the channel used by setEqVolume and setEqLevel, and the index of eqSliders.
     */
    private static final int[] eqVolTextIds = new int[] {
        R.id.tv_vol_eq_1, R.id.tv_vol_eq_2, R.id.tv_vol_eq_3
    };

    /**
     * The three arrays are parallel, with the container, icon and label of one mode at the same
     * index.
     */
    private LinearLayout[] dspModeLayouts;  //dspMode arrays
    private ImageView[] dspModeIcons;
    private TextView[] dspModeLabels;

    private Button inputButton;
    private ToggleButton muteAllButton;
    /**
     * Indexed by volWindow; the selected window is highlighted and shows the main knob's raw
     * value.
     */
    private LinearLayout[] volWindowLayouts;    //[title + value]
    private TextView[] volWindowTitles;
    private TextView[] volWindowValues;
    private LinearLayout[] pageLayouts; //mixer、music、output...
    private Button advancedButton;  //advancedButton

    /**
     * Hidden in favour of advancedLayout when the advanced dialog returns true; nothing in this
     * class shows it again.
     */
    private LinearLayout baseLayout;    //Main Layout Control View
    private LinearLayout advancedLayout;//Advanced Layout Control View

    private KnobFragment mainVolSlider;
    private TextView vol1Text;
    private TextView vol2Text;
    private KnobFragment vol1Slider;
    private KnobFragment vol2Slider;
    private KnobFragment[] eqSliders;
    private TextView[] eqTexts;

    private TabView volTabView;

    /**
     * One-based: 1 highlights the first mode, and a value outside 1..6 leaves every mode
     * unhighlighted.
     */
    private int dspMode = 1;
    /**
     * Either 0 or 1; the main knob writes parameters only while this is 0.
     */
    private int volWindow = 0;

    /**
     * Holds the label built in the current refreshDspModeNames iteration until it is set on the
     * view.
     */
    private String modeName;

    private BTService service;
    private MainController controller;

    /**
     * Only logs the tab position; neither volWindow nor the knobs change on a tab switch.
     */
    private TabView.OnTabSelectedListener tabListener = new TabView.OnTabSelectedListener() {
        @Override
        public void onTabSelected(int position) {
            DebugFlags.logEvent("MainFragment", "onTabSelected: " + position);
        }};

    /**
     * Every button shares this listener, which finds the tapped view by comparing references
     * against each widget array in turn.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // dsp mode button
            for (int i = 0; i < 6; i++) { //dsp_mode
                // Icon and label carry the same listener as their container, so a tap on any of
                // the three selects the mode; the highlight is redrawn before the controller is
                // told.
                if (v == dspModeLayouts[i] || v == dspModeIcons[i] ||
                    v == dspModeLabels[i]) {
                    dspMode = i + 1;
                    refreshDspModeSelection();
                    controller.selectDspMode(dspMode);
                    // Stops at the first match, because a view belongs to one mode only.
                    break;
                }
            }
            // page button
            for (int i = 0; i < 6; i++) {
                // Passes the zero-based array index as the page number.
                if (v == pageLayouts[i])
                    controller.selectPage(i);
            }
            // volWindow button
            for (int i = 0; i < 2; i++) {
                // Reloads the volume displays from the service before moving the highlight to the
                // tapped window.
                if (v == volWindowTitles[i] || v == volWindowValues[i]) {
                    volWindow = i;
                    refreshVolumeDisplays();
                    refreshVolWindowSelection();
                }
            }
            // advanced button
            if (v == advancedButton) {
                showAdvancedDialog();
            } else if (v == inputButton) { //input button
                controller.openInputMenu();
            } else if (v == muteAllButton) { //mute button
                // Sends the toggle's new checked state, converted with EqMath.fromBoolean, to
                // parameter 1430; refreshMuteState reads the same code back.
                controller.setParameter(1430, EqMath.fromBoolean(muteAllButton.isChecked()));
            }
        }};


    /**
     * The window shows the knob reading before the offset is added; parameters change only when
     * window 0 is selected.
     */
    KnobListener mainVolListener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            volWindowValues[volWindow].setText(String.format("%d", value));

            int offset = 0;

            // Zero is sent unchanged and any positive level gets 40 added, so a reading of 25 goes
            // out as 65; refreshVolumeDisplays removes the 40 again.
            if (value > 0)
                offset = 40;

            value += offset;

            if (volWindow == 0) {   //vol level
                for (int i = 0; i < IdTables.pagesA.length; i++) {
                    int address = IdTables.pagesA[i];
                    // Read-modify-write: the current word comes from the service cache,
                    // stripVolume removes its old level, and applyVolume adds the new one, so the
                    // other parts of the word are kept.
                    int currentValue = service.getParam(address);
                    int newValue = EqMath.applyVolume(EqMath.stripVolume(currentValue), value);

                    controller.setParameter(address, newValue);
                }

                // Logs the level after the offset is added, for example 65 for a reading of 25.
                DebugFlags.logEvent("MainFragment", "main vol: " + value);
            }
        } // onKnobValueChanged
    };

    /**
     * Does the same as the main knob's window 0 path, without the window check, and shows its
     * reading in vol1Text.
     */
    KnobListener vol1Listener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            vol1Text.setText(String.format("%d", value));

            int offset = 0;

            if (value > 0)
                offset = 40;

            value += offset;

            for (int i = 0; i < IdTables.pagesA.length; i++) {
                int address = IdTables.pagesA[i];
                int currentValue = service.getParam(address);
                int newValue = EqMath.applyVolume(EqMath.stripVolume(currentValue), value);

                controller.setParameter(address, newValue);
            }
        } // onKnobValueChanged
    };

    KnobListener vol2Listener = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            vol2Text.setText(String.format("%d", value));

            int offset = 0;

            if (value > 0)
                offset = 40;

            value += offset;

            // Walks limitValue entries of gainsR and updates the matching pagesB address only
            // where the routing word is 22, 23 or 24; other entries keep their level.
            for (int i = 0; i < NumericConstants.limitValue; i++) {
                int routing = service.getParam(IdTables.gainsR[i]);
                if (routing == 22 || routing == 23 || routing == 24) {
                    int address = IdTables.pagesB[i];
                    int currentValue = service.getParam(address);
                    int newValue = EqMath.applyVolume(EqMath.stripVolume(currentValue), value);
                    controller.setParameter(address, newValue);
                }
            }
        } // onKnobValueChanged
    };

    /**
     * There are three fixed listeners, so each knob passes its own channel index to setEqVolume.
     */
    KnobListener eqListener0 = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            setEqVolume(0, value);
        } // onKnobValueChanged
    };

    KnobListener eqListener1 = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            setEqVolume(1, value);
        } // onKnobValueChanged
    };

    KnobListener eqListener2 = new KnobListener() {
        @Override
        public void onKnobValueChanged(int value) {
            setEqVolume(2, value);
        } // onKnobValueChanged
    };

    /**
     * Knob positions count tenths of a dB with 120 as zero: 135 gives 1.5 dB, 0 gives -12.0 and
     * 240 gives +12.0. gainToRaw turns the dB value into one code, which goes to every address of
     * the channel's table.
     */
    private void setEqVolume(int channel, int value) {
        DebugFlags.logEvent("MainFragment", "onEQVolChange ch: " + channel + " vol: " + value);

        double gainDb = (double)(value - 120) / 10;
        int gainCode = EqMath.gainToRaw(gainDb);

        // Channels 0, 1 and 2 map to codesS, codesT and codesU; refreshEqLevels reads back only
        // the first address of each.
        if (channel == 0) {
            for (int i = 0; i < IdTables.codesS.length; i++) {
                controller.setParameter(IdTables.codesS[i], gainCode);
            }
        } else if (channel == 1) {
            for (int i = 0; i < IdTables.codesT.length; i++) {
                controller.setParameter(IdTables.codesT[i], gainCode);
            }
        } else if (channel == 2) {
            for (int i = 0; i < IdTables.codesU.length; i++) {
                controller.setParameter(IdTables.codesU[i], gainCode);
            }
        }

        eqTexts[channel].setText(String.format("%.1fdB", gainDb));
    } // setEqVolume

    /**
     * Closes the dialog first, swaps the layouts only when entering advanced mode, and reports the
     * choice to the controller in both cases.
     */
    AdvancedDialogListener advancedDialogListener = new AdvancedDialogListener() {
        @Override
        public void onAdvancedDialogResult(boolean enterAdvanced) {
            dismissAdvancedDialog();

            if (enterAdvanced) {
                baseLayout.setVisibility(View.GONE);
                advancedLayout.setVisibility(View.VISIBLE);
            }

            controller.setAdvancedMode(enterAdvanced);
        }};

    private AdvancedDialog advancedDialog;


    /**
     * Clearing the field means the next showAdvancedDialog builds a fresh dialog.
     */
    private void dismissAdvancedDialog() {
        if (advancedDialog != null) {
            advancedDialog.dismiss();
            advancedDialog = null;
        }
    }

    /**
     * Creates the dialog lazily and makes it non-cancelable, so the back key and outside touches
     * do not close it; the isAdded check keeps repeated taps from showing it twice.
     */
    private void showAdvancedDialog() {
        if (advancedDialog == null) {
            advancedDialog = new AdvancedDialog();
            advancedDialog.setOnAdvancedDialogListener(advancedDialogListener);
            advancedDialog.setCancelable(false);
        }

        if (!advancedDialog.isAdded()) {
            advancedDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Must run before any handler or refresh, since they index the arrays and knobs created here.
     */
    private void setupViews(View root) {
        dspModeLayouts = new LinearLayout[6];
        dspModeIcons = new ImageView[6];
        dspModeLabels = new TextView[6];

        for (int i = 0; i < 6; i++) {
            dspModeLayouts[i] = (LinearLayout)root.findViewById(dspModeLayoutIds[i]);
            dspModeLayouts[i].setOnClickListener(clickListener);

            // Icon and label are looked up inside each mode container, so every container must
            // hold both ids.
            dspModeIcons[i] = (ImageView)dspModeLayouts[i].findViewById(R.id.iv_dsp_mode);
            dspModeIcons[i].setOnClickListener(clickListener);

            dspModeLabels[i] = (TextView)dspModeLayouts[i].findViewById(R.id.tv_dsp_mode);
            dspModeLabels[i].setOnClickListener(clickListener);
        }

        inputButton = (Button)root.findViewById(R.id.btn_input);
        inputButton.setOnClickListener(clickListener);

        muteAllButton = (ToggleButton)root.findViewById(R.id.btn_mute_all);
        muteAllButton.setOnClickListener(clickListener);

        volWindowLayouts = new LinearLayout[2];
        volWindowTitles = new TextView[2];
        volWindowValues = new TextView[2];
        for (int i = 0; i < 2; i++) {
            volWindowLayouts[i] = (LinearLayout)root.findViewById(volWindowLayoutIds[i]);

            volWindowTitles[i] = (TextView)volWindowLayouts[i].findViewById(R.id.tv_vol_win_title);
            volWindowTitles[i].setOnClickListener(clickListener);
            // Titles come by index from the vol_title string array, which therefore needs at least
            // two entries.
            volWindowTitles[i].setText(getResources().getStringArray(R.array.vol_title)[i]);

            volWindowValues[i] = (TextView)volWindowLayouts[i].findViewById(R.id.tv_vol_win_value);
            volWindowValues[i].setOnClickListener(clickListener);
            // Loads the font from assets once per window.
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Insignia.otf");
            volWindowValues[i].setTypeface(font);
        }
        // Draws the initial highlight for the default window 0.
        refreshVolWindowSelection();

        pageLayouts = new LinearLayout[6];
        for (int i = 0; i < 6; i++) {
            pageLayouts[i] = (LinearLayout)root.findViewById(pageLayoutIds[i]);
            pageLayouts[i].setOnClickListener(clickListener);
        }

        advancedButton = (Button)root.findViewById(R.id.btn_advanced);
        advancedButton.setOnClickListener(clickListener);

        baseLayout = (LinearLayout)root.findViewById(R.id.layout_base);
        advancedLayout = (LinearLayout)root.findViewById(R.id.layout_advanced);

        volTabView = (TabView)root.findViewById(R.id.tab_view_vol);
        volTabView.setOnTabSelectedListener(tabListener);
        // Selects tab 0 before the titles are set, and then selects volWindow once they exist.
        volTabView.setSelectedTab(0, false);
        volTabView.setTitle(new String[] {
            getResources().getString(R.string.main_vol),
            getResources().getString(R.string.other_vol)
        });
        volTabView.setSelectedTab(volWindow, false);

        // Knobs are created with their listeners set here, and are attached to the layout by the
        // transaction below.
        mainVolSlider = new KnobFragment();
        mainVolSlider.setListener(mainVolListener);

        vol1Slider = new KnobFragment(1, 66);
        vol1Slider.setListener(vol1Listener);

        vol2Slider = new KnobFragment(1, 60);
        vol2Slider.setListener(vol2Listener);

        vol1Text = (TextView)root.findViewById(R.id.tv_vol_1);
        vol2Text = (TextView)root.findViewById(R.id.tv_vol_2);

        // eq - 0-240(-12dB-+12dB)
        eqSliders = new KnobFragment[3];
        eqTexts = new TextView[3];
        for (int i = 0; i < 3; i++) {
            // All three EQ knobs use the same constructor values, matching the 0 to 240 position
            // scale that setEqVolume converts.
            eqSliders[i] = new KnobFragment(2, 240);
            eqTexts[i] = (TextView)root.findViewById(eqVolTextIds[i]);
        }
        eqSliders[0].setListener(eqListener0);
        eqSliders[1].setListener(eqListener1);
        eqSliders[2].setListener(eqListener2);

        // bind
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Each knob goes into its own container view; commit schedules the transaction rather than
        // running it at once.
        transaction.add(R.id.layout_vol, mainVolSlider);
        transaction.add(R.id.layout_vol_1, vol1Slider);
        transaction.add(R.id.layout_vol_2, vol2Slider);

        transaction.add(R.id.layout_vol_eq_1, eqSliders[0]);
        transaction.add(R.id.layout_vol_eq_2, eqSliders[1]);
        transaction.add(R.id.layout_vol_eq_3, eqSliders[2]);
        transaction.commit();

    }

    /**
     * Marks the layout, title and value of the window at volWindow as selected, and clears the
     * other window.
     */
    private void refreshVolWindowSelection() {
        for (int i = 0; i < 2; i++) {
            if (i == volWindow) {
                volWindowLayouts[i].setSelected(true);

                volWindowTitles[i].setSelected(true);
                volWindowValues[i].setSelected(true);
            } else {
                volWindowLayouts[i].setSelected(false);

                volWindowTitles[i].setSelected(false);
                volWindowValues[i].setSelected(false);
            }
        }
    }

    /**
     * Clears all six modes first, so at most one is highlighted afterwards.
     */
    private void refreshDspModeSelection() {
        for (int i = 0; i < 6; i++) {
            dspModeLayouts[i].setSelected(false);
            dspModeIcons[i].setSelected(false);
            dspModeLabels[i].setSelected(false);
        }

        if (dspMode > 0 && dspMode <= 6) {
            dspModeLayouts[dspMode - 1].setSelected(true);
            dspModeIcons[dspMode - 1].setSelected(true);
            dspModeLabels[dspMode - 1].setSelected(true);
        }
    }

    /**
     * Reads only the first address of each channel table and converts it back to dB; a gain beyond
     * ±12 dB leaves that knob and text unchanged.
     */
    private void refreshEqLevels() {
        int gainCode0 = service.getParam(IdTables.codesS[0]);
        int gainCode1 = service.getParam(IdTables.codesT[0]);
        int gainCode2 = service.getParam(IdTables.codesU[0]);
        setEqLevel(0, EqMath.rawToGain(gainCode0));
        setEqLevel(1, EqMath.rawToGain(gainCode1));
        setEqLevel(2, EqMath.rawToGain(gainCode2));
    }

    private void refreshMuteState() {
        muteAllButton.setChecked(EqMath.toBoolean(service.getParam(1430)));
    }

    /**
     * Knob 1 follows pagesA[0] only: a stored level of 65 shows as 25, and one of 40 or less shows
     * as stored. Knob 2 follows the first pagesB entry whose routing is 22 to 24 and shows 0 if no
     * entry matches. The main knob is not updated here.
     */
    private void refreshVolumeDisplays() {
        int level = 0;

        level = EqMath.getGain(service.getParam(IdTables.pagesA[0]));
        // stored volumes above zero carry an offset of 40
        if (level > 40)
            level -= 40;
        vol1Slider.setValue(level);
        vol1Text.setText(String.format("%d", level));

        level = 0;
        for (int i = 0; i < NumericConstants.limitValue; i++) {
            int routing = service.getParam(IdTables.gainsR[i]);
            if (routing == 22 || routing == 23 || routing == 24) {
                level = EqMath.getGain(service.getParam(IdTables.pagesB[i]));
                if (level > 40)
                    level -= 40;
                // Only the first matching entry is shown, even when several were written.
                break;
            }
        }

        vol2Slider.setValue(level);
        vol2Text.setText(String.format("%d", level));
    }

    // public methods
    public void setService(BTService btService) {
        // Keeps the reference for the knob handlers and every refresh method, which read
        // parameters through it.
        service = btService;
    }

    /**
     * Values of 0 or less are ignored. The highlight changes only on the next
     * refreshDspModeSelection or refresh.
     */
    public void setCallMode(int modeNumber) {
        if (modeNumber > 0) {
            dspMode = modeNumber;
        }
    }

    /**
     * Reverses setEqVolume: the gain is shifted to 0..24 and scaled by 10, so 1.5 dB gives
     * position 135. Values outside ±12 dB return before anything changes; channel must be 0, 1 or
     * 2.
     */
    public void setEqLevel(int channel, double gain) {
        double shiftedGain = gain + 12;
        if (shiftedGain < 0 || shiftedGain > 24)
            return;

        eqSliders[channel].setValue((int) Math.round(shiftedGain * 10));
        eqTexts[channel].setText(String.format("%.1fdB", gain));
    }

    public void setInput(int input) {
        // input is one-based, and 0 or less leaves the text unchanged. Which item list is used
        // depends on whether limitValue exceeds 6.
        if (input > 0) {
            if (NumericConstants.limitValue > 6) {
                // Input 3, for example, shows the third entry of the chosen array.
                inputButton.setText(getResources().getTextArray(R.array.input_item)[input - 1]);
            } else {
                inputButton.setText(getResources().getTextArray(R.array.input_item_1)[input - 1]);
            }
        }
    }

    /**
     * onDestroyView clears this, so it has to be set again when the view is rebuilt.
     */
    public void setController(MainController mainController) {
        controller = mainController;
    }

    /**
     * Redraws every part of the screen from the service, ending with the mode names.
     */
    public void refresh() {
        refreshDspModeSelection();
        refreshVolumeDisplays();
        refreshMuteState();
        refreshEqLevels();
        refreshDspModeNames();
    }

    /**
     * For each of the six modes, a stored name is decoded as GBK up to its stored length; a zero
     * length gives the dsp_mode_name string followed by the one-based number, such as the string
     * and 3 for index 2.
     */
    public void refreshDspModeNames() {
        for (int i = 0; i < 6; i++) {
            try {
                int len = service.getModeInfo(i).getNameLength();
                if (len > 0) {
                    modeName = new String(service.getModeInfo(i).getNameBytes(), 0, len, "GBK");
                } else {
                    modeName = String.format("%s%d", 
                        getResources().getString(R.string.dsp_mode_name), i + 1);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            dspModeLabels[i].setText(modeName);
        }
    }
    // end public methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container.
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        setupViews(root);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Clears the controller when the view goes away; setController has to be called again
        // before the new view's handlers run.
        controller = null;

        super.onDestroyView();
    }
}
